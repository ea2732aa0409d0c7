/*
 * Checks the cache layer against the Robolectric app's database. Pieces are registered through
 * Cache.insertCache, then read back through IntelliCache.getSegments as segment lists with the
 * gaps filled in, evicted by size and age, and merged. Every test starts from a fresh Database
 * singleton, so no rows from an earlier test's application leak in. describe flattens a segment
 * list to text such as "0-100 cached, 100-200", so a whole layout is compared in one assertion.
 */
package com.norlania.intellicache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.db.ISegment;
import com.norlania.intellicache.proxy.IVideoSegments;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IntelliCacheTest {
    private static final String URL = "https://video.example/watch?v=1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private Cache cache;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        context = RuntimeEnvironment.getApplication();
        cache = new Cache(Database.getInstance(context));
    }

    @Test
    public void getSegmentsShowsCachedAndMissingRangesUntilTheCacheIsCleared() throws Exception {
        // Two 100-byte pieces of a 500-byte video sit at 0 and 200, so getSegments must fill
        // 100-200 and 300-500 with uncached segments.
        File first = insert(URL, 0, 100, 500);
        insert(URL, 200, 100, 500);
        IntelliCache intelliCache = new IntelliCache(context);

        IVideoSegments segments = intelliCache.getSegments(URL, 500);
        assertEquals("0-100 cached, 100-200, 200-300 cached, 300-500", describe(segments));

        // Clearing removes the rows and the piece files, so the same query returns one uncached
        // span over the whole length.
        intelliCache.clearCache();
        assertEquals("0-500", describe(intelliCache.getSegments(URL, 500)));
        assertFalse(first.exists());
    }

    @Test
    public void theServiceCycleKeepsTheCacheInBounds() throws Exception {
        // Each piece is 60L << 20 = 62,914,560 bytes. Together they exceed the cache's maximum,
        // while one alone does not, as the checks around freeCache show.
        File old = insert("old", 0, 60L << 20, 60L << 20);
        File recent = insert("recent", 0, 60L << 20, 60L << 20);
        // Backdating only 'old' makes it the older row, so freeCache evicts it and keeps 'recent'.
        Database.getInstance(context).getWritableDatabase()
                .execSQL("UPDATE CACHE SET timestamp = timestamp - 1000 WHERE base_url = 'old'");
        cache.open();
        assertTrue(cache.reachedMaximumSize());

        cache.freeCache();
        assertFalse(cache.reachedMaximumSize());
        assertFalse(old.exists());
        assertTrue(cache.getSegments("old").isEmpty());
        assertEquals(1, cache.getSegments("recent").size());

        // With a fresh timestamp the recent piece is not expired yet. The update below moves every
        // timestamp back by 8 * 24 * 3600 * 1000, so the second call drops its row and deletes its
        // file.
        cache.clearExpiredSegments();
        assertTrue(recent.exists());
        Database.getInstance(context).getWritableDatabase()
                .execSQL("UPDATE CACHE SET timestamp = timestamp - 8 * 24 * 3600 * 1000");
        cache.clearExpiredSegments();
        assertTrue(cache.getSegments("recent").isEmpty());
        assertFalse(recent.exists());
        cache.close();
    }

    @Test
    public void mergeCacheFilesJoinsTheNewPieceToTheOneBeforeIt() throws Exception {
        // The pieces here start as 0-100, then 50-150, which overlaps it. After the merge the
        // first file grows to 150 bytes and covers 0-150. The 300-400 piece leaves a gap, so it
        // stays separate and the video is not fully prefetched.
        File first = insert(URL, 0, 100, 400);
        // Holds a bind across the inserts and merges below; the release at the end of the test
        // closes it.
        cache.bind();
        insert(URL, 50, 100, 400);
        cache.mergeCacheFiles(URL);
        File last = insert(URL, 300, 100, 400);
        cache.mergeCacheFiles(URL);
        assertFalse(cache.isFullyPrefetched(URL));
        assertEquals("0-150 cached, 150-300, 300-400 cached", describe(new IntelliCache(context).getSegments(URL, 400)));
        assertEquals(150, first.length());

        // Filling 150-300 lets the merge append it to the first file, which reaches 300 bytes.
        // With 300-400 still stored, all 400 bytes are covered.
        insert(URL, 150, 150, 400);
        cache.mergeCacheFiles(URL);
        assertTrue(cache.isFullyPrefetched(URL));
        assertEquals(300, first.length());
        // The older file after it stays: the proxy may be about to read it.
        assertTrue(last.exists());
        cache.release();
    }

    /** A sparse file of the given length stored as a cache piece. */
    private File insert(String url, long start, long length, long total) throws Exception {
        File file = tmp.newFile();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        cache.bind();
        cache.insertCache(url, start, length, file, total);
        cache.release();
        return file;
    }

    private static String describe(IVideoSegments segments) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < segments.size(); i++) {
            ISegment segment = segments.get(i);
            text.append(i > 0 ? ", " : "").append(segment.getStart()).append('-').append(segment.getEnd())
                    .append(segment.isCached() ? " cached" : "");
        }
        return text.toString();
    }
}
