/*
 * Keeps the video byte ranges held on disk, one file per row of the cache table, and answers which
 * ranges of a video are cached. Loaders insert a row per saved piece and then call
 * mergeCacheFiles, which folds the newest file into the one just before it, so a video tends
 * towards a few long files. The proxy lists cached segments through getSegments and reads the
 * files they point to. Size and age limits are enforced by freeCache and clearExpiredSegments,
 * which pick rows by their write timestamp. Every public method locks the shared Database object,
 * and nested calls re-enter that same lock.
 */
package com.norlania.intellicache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache files of the videos and their rows in the {@link Database}. Loader threads, the UI
 * thread and the proxy's thread share the database, so every access locks it.
 */
public class Cache implements ICache {
    private static final String LOG_TAG = Cache.class.getName();
    /**
     * Upper bound for the bytes of all cache files together.
     */
    private static final long MAX_CACHE_SIZE = 100L * 1024 * 1024;
    /**
     * A cache file not written for this long is removed by clearExpiredSegments.
     */
    private static final long EXPIRATION_TIME = 7L * 24 * 60 * 60 * 1000;

    /**
     * Database is a process-wide singleton, so every Cache built over it locks the same object and
     * their database work never interleaves.
     */
    private final Database database;

    public Cache(Database database) {
        this.database = database;
    }

    /**
     * Counts one more user of the shared connection; every bind needs a matching release, or the
     * connection stays open, or closes while another user still needs it.
     */
    public void bind() {
        database.bind();
    }

    public void release() {
        database.release();
    }

    @Override
    public void open() {
        // open and close only forward to bind and release, so ICache users keep the same count
        // balanced.
        bind();
    }

    @Override
    public void close() {
        release();
    }

    /**
     * The cache files of baseUrl as cached segments ordered by start; link is the file's path.
     */
    public List<Segment> getCaches(String baseUrl) {
        synchronized (database) {
            // Ordering by start is what lets isFullyPrefetched and mergeCacheFiles walk a video's
            // coverage front to back.
            return query("base_url = ?", new String[]{baseUrl}, "start");
        }
    }

    @Override
    public List<Segment> getSegments(String baseUrl) {
        // Returns the same cached segments, each marked cached and linked to its file path.
        return getCaches(baseUrl);
    }

    /**
     * The timestamp set here decides eviction order in freeCache and expiry in
     * clearExpiredSegments; total is stored on every row, and isFullyPrefetched reads the largest
     * one.
     */
    public void insertCache(String baseUrl, long start, long length, File file, long total) {
        synchronized (database) {
            ContentValues values = new ContentValues();
            values.put("base_url", baseUrl);
            values.put("start", start);
            values.put("length", length);
            values.put("file", file.getAbsolutePath());
            values.put("total", total);
            values.put("timestamp", System.currentTimeMillis());
            getDatabase().insert(Database.TABLE_CACHE, null, values);
        }
    }

    /**
     * Joins the newest cache file of baseUrl to the file holding the bytes just before it, when
     * the two overlap or touch. Older files stay as they are: the proxy may be about to read one
     * from a segment list it took earlier.
     */
    public void mergeCacheFiles(String baseUrl) {
        synchronized (database) {
            // AUTOINCREMENT ids only grow, so the highest id is the row inserted last, even when
            // its range lies before older ones.
            Cursor cursor = getDatabase().query(Database.TABLE_CACHE, new String[]{"file"}, "base_url = ?",
                    new String[]{baseUrl}, null, null, "id DESC", "1");
            // No rows gives null, no segment matches it, piece stays null and the method returns
            // below.
            String newest = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();

            List<Segment> segments = getCaches(baseUrl);
            Segment piece = null;
            for (Segment segment : segments) {
                if (segment.link.equals(newest)) {
                    piece = segment;
                }
            }
            Segment previous = null;
            // Picks the neighbour that starts at or before the newest piece and reaches at least
            // to its start, preferring the one that reaches farthest; with the piece at
            // [1000,1500) and rows [0,800), [0,1200) and [500,1100), [0,800) ends too early and
            // [0,1200) beats [500,1100).
            for (Segment segment : segments) {
                if (piece != null && segment != piece && segment.start <= piece.start && segment.getEnd() >= piece.start
                        && (previous == null || segment.getEnd() > previous.getEnd())) {
                    previous = segment;
                }
            }
            // Either nothing was inserted, or the newest piece neither overlaps nor touches an
            // earlier range, so it stays a file of its own.
            if (previous == null) {
                return;
            }
            // Only a piece reaching past its neighbour adds bytes: previous [0,1200) and piece
            // [1000,1500) gives a 200-byte skip, 300 appended bytes and a new length of 1500 - 0 =
            // 1500; a piece lying wholly inside previous is just deleted.
            if (piece.getEnd() > previous.getEnd()) {
                try {
                    append(piece, previous);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error merging cache files", e);
                    // Returning here leaves the row's length and the piece untouched, so the
                    // piece's bytes stay cached and readers of the neighbour stop at its recorded
                    // end.
                    return;
                }
                ContentValues values = new ContentValues();
                values.put("length", piece.getEnd() - previous.start);
                // Refreshing the timestamp keeps the grown file from being the first to expire or
                // be evicted.
                values.put("timestamp", System.currentTimeMillis());
                getDatabase().update(Database.TABLE_CACHE, values, "file = ?", new String[]{previous.link});
            }
            // Reached after a successful append or when previous already held every byte, so the
            // piece's bytes are never lost.
            delete(piece);
        }
    }

    /**
     * Whether the cache files of baseUrl cover the whole video without a gap.
     */
    public boolean isFullyPrefetched(String baseUrl) {
        synchronized (database) {
            long total = 0;
            // The largest stored total over the video's rows is taken as its length.
            Cursor cursor = getDatabase().query(Database.TABLE_CACHE, new String[]{"MAX(total)"}, "base_url = ?",
                    new String[]{baseUrl}, null, null, null);
            if (cursor.moveToFirst()) {
                total = cursor.getLong(0);
            }
            cursor.close();

            // Walks the ranges in start order, growing the covered prefix; total 1000 with
            // [0,400), [300,700) and [800,1000) covers 400, then 700, then stops at the gap before
            // 800.
            long covered = 0;
            for (Segment segment : getCaches(baseUrl)) {
                if (segment.start > covered) {
                    break;
                }
                covered = Math.max(covered, segment.getEnd());
            }
            // A total of 0 never counts as fully prefetched, even with no rows at all.
            return total > 0 && covered >= total;
        }
    }

    /**
     * Deletes every cache file and its row.
     */
    public void clearCache() {
        synchronized (database) {
            // A null selection matches every row of every video.
            for (Segment segment : query(null, null, null)) {
                delete(segment);
            }
        }
    }

    public boolean reachedMaximumSize() {
        synchronized (database) {
            return getSize() >= MAX_CACHE_SIZE;
        }
    }

    /**
     * Deletes the least recently written cache files until the cache is below its maximum size.
     */
    public void freeCache() {
        synchronized (database) {
            // Starts from the summed row lengths and subtracts each deleted row's length, so the
            // database is not summed again: at 110 MiB with oldest rows of 6 and 5 MiB it deletes
            // both and stops at 99 MiB.
            long size = getSize();
            // An ascending timestamp order deletes the least recently written files first.
            for (Segment segment : query(null, null, "timestamp")) {
                if (size < MAX_CACHE_SIZE) {
                    break;
                }
                delete(segment);
                size -= segment.offset;
            }
        }
    }

    /**
     * Deletes the cache files not written for {@link #EXPIRATION_TIME}.
     */
    public void clearExpiredSegments() {
        synchronized (database) {
            // The cutoff is now minus 604,800,000 ms; it is bound as text, but the INTEGER
            // column's affinity makes SQLite compare it as a number.
            String expired = String.valueOf(System.currentTimeMillis() - EXPIRATION_TIME);
            for (Segment segment : query("timestamp < ?", new String[]{expired}, null)) {
                delete(segment);
            }
        }
    }

    private SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper hands back its open database and reopens it if a release closed it.
        return database.getWritableDatabase();
    }

    private long getSize() {
        long size = 0;
        // Sums the lengths of every video's rows, so the limit covers the whole cache.
        Cursor cursor = getDatabase().query(Database.TABLE_CACHE, new String[]{"SUM(length)"}, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            size = cursor.getLong(0);
        }
        cursor.close();
        return size;
    }

    /**
     * Turns rows into cached segments: the row's length becomes offset and its file path becomes
     * link.
     */
    private List<Segment> query(String selection, String[] selectionArgs, String orderBy) {
        List<Segment> segments = new ArrayList<>();
        Cursor cursor = getDatabase().query(Database.TABLE_CACHE, new String[]{"start", "length", "file"}, selection,
                selectionArgs, null, null, orderBy);
        while (cursor.moveToNext()) {
            Segment segment = new Segment();
            segment.start = cursor.getLong(0);
            segment.offset = cursor.getLong(1);
            segment.link = cursor.getString(2);
            segment.isCached = true;
            segments.add(segment);
        }
        cursor.close();
        return segments;
    }

    private void delete(Segment segment) {
        // The row goes first; if the file cannot be deleted it is only logged, and the file is no
        // longer tracked.
        getDatabase().delete(Database.TABLE_CACHE, "file = ?", new String[]{segment.link});
        if (!new File(segment.link).delete()) {
            Log.w(LOG_TAG, "Could not delete " + segment.link);
        }
    }

    /**
     * Appends the part of segment's file that lies past target's end to target's file.
     */
    private void append(Segment segment, Segment target) throws IOException {
        InputStream is = new FileInputStream(segment.link);
        // The second argument opens target's file in append mode, so the new bytes land after its
        // existing ones.
        OutputStream os = new FileOutputStream(target.link, true);
        try {
            // The bytes of segment that target already holds; previous [0,1200) and piece starting
            // at 1000 skip 200.
            long skip = target.getEnd() - segment.start;
            while (skip > 0) {
                long skipped = is.skip(skip);
                // A skip of zero or less means the file ended early, and the copy stops before
                // anything is appended.
                if (skipped <= 0) {
                    throw new IOException("Cache file shorter than its row: " + segment.link);
                }
                skip -= skipped;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed whether the copy finished or threw.
            is.close();
            os.close();
        }
    }
}
