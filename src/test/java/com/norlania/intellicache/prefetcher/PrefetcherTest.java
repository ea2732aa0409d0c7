package com.norlania.intellicache.prefetcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlania.intellicache.IntelliCache;
import com.norlania.intellicache.LoopbackServer;
import com.norlania.intellicache.TestSupport;
import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.proxy.IVideoSegments;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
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
public class PrefetcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LoopbackServer server;
    private Cache cache;
    private Prefetcher prefetcher;
    private final List<String> finished = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        server = new LoopbackServer(tmp.newFolder());
        System.setProperty("intellicache.linkservice.url", server.base() + "/ytdl/?url=");
        cache = new Cache(Database.getInstance(RuntimeEnvironment.getApplication()));
        prefetcher = new Prefetcher(tmp.newFolder().getPath(), cache, task -> finished.add(task.getBaseUrl()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startPreloadJobCachesTheFirstBytesOfTheResolvedVideo() throws Exception {
        byte[] video = server.put("video.mp4", 2600000);
        String url = server.url("video.mp4");

        prefetcher.startPreloadJob(url);
        assertTrue(prefetcher.isPreloadJobRunning(url));
        TestSupport.joinLoaders(prefetcher);

        assertEquals(Arrays.asList(url), finished);
        assertFalse(prefetcher.isPreloadJobRunning(url));
        IVideoSegments segments = new IntelliCache(RuntimeEnvironment.getApplication()).getSegments(url, video.length);
        assertEquals(2, segments.size());
        assertTrue(segments.get(0).isCached());
        long cached = segments.get(0).getEnd();
        assertTrue("cached " + cached, cached > 1900000 && cached <= 2000000);
        assertFalse(segments.get(1).isCached());
        cache.bind();
        byte[] bytes = Files.readAllBytes(new File(cache.getCaches(url).get(0).link).toPath());
        cache.release();
        assertArrayEquals(Arrays.copyOf(video, (int) cached), bytes);
        assertFalse(prefetcher.isAlreadyPrefetched(url));
    }

    @Test
    public void aShortVideoIsCachedToItsLastByte() throws Exception {
        server.put("short.mp4", 300000);
        String url = server.url("short.mp4");

        prefetcher.startPreloadJob(url);
        TestSupport.joinLoaders(prefetcher);

        assertTrue(prefetcher.isAlreadyPrefetched(url));
    }

    @Test
    public void cancelPreloadJobEndsTheJobWithoutCaching() throws Exception {
        server.put("video.mp4", 600000);
        String url = server.url("video.mp4");
        server.holdLinks = true;

        prefetcher.startPreloadJob(url);
        assertTrue(server.paused.await(10, TimeUnit.SECONDS));
        prefetcher.startPreloadJob(url);
        prefetcher.cancelPreloadJob(url);
        server.resume.countDown();
        TestSupport.joinLoaders(prefetcher);

        assertEquals(Arrays.asList(url), finished);
        assertFalse(prefetcher.isPreloadJobRunning(url));
        cache.bind();
        assertTrue(cache.getCaches(url).isEmpty());
        cache.release();
    }
}
