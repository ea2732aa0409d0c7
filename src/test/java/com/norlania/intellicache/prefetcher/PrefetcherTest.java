/*
 * Runs whole prefetch jobs through Prefetcher against a StandInServer and a loopback link service,
 * then inspects the cache and the list of finished jobs. A job resolves the link through the
 * service named by the system property, fetches the head of the video, stores it through Cache and
 * reports its base URL to the listener set in setUp. Tests wait with TestSupport.joinLoaders, so
 * finished fills only after that call. Failures in resolving, measuring or fetching must still end
 * the job, report it once and allow it to start again.
 */
package com.norlania.intellicache.prefetcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlania.intellicache.IntelliCache;
import com.norlania.intellicache.TestSupport;
import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.db.Segment;
import com.norlania.intellicache.loader.HttpPrefetchLoader;
import com.norlania.intellicache.proxy.IVideoSegments;
import com.norlania.intellicache.proxy.Option;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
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

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrefetcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private HttpServer linkService;
    private Cache cache;
    private Prefetcher prefetcher;
    private final List<String> finished = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        server = StandInServer.start(0, null);
        cache = new Cache(Database.getInstance(RuntimeEnvironment.getApplication()));
        // The listener records each finished task's base URL. It runs on the main thread, so
        // entries appear only after the looper is idled.
        prefetcher = new Prefetcher(tmp.newFolder().getPath(), cache, task -> finished.add(task.getBaseUrl()));
    }

    @After
    public void tearDown() {
        // Restoring the property first keeps later tests from asking a link service that is
        // stopped below.
        TestSupport.restoreLinkService();
        if (linkService != null) {
            linkService.stop(0);
        }
        server.stop();
    }

    @Test
    public void startPreloadJobCachesTheFirstBytesOfTheResolvedVideo() throws Exception {
        // The StandInServer itself answers as the link service here, under its /ytdl/ path.
        TestSupport.useLinkService(server.baseUrl() + "/ytdl/?url=");
        // Long enough that only a head is cached, leaving an uncached tail.
        byte[] video = TestSupport.randomBytes(2600000);
        String url = TestSupport.put(server, "video.mp4", video);

        prefetcher.startPreloadJob(url);
        assertTrue(prefetcher.isPreloadJobRunning(url));
        TestSupport.joinLoaders(prefetcher);

        assertEquals(Arrays.asList(url), finished);
        assertFalse(prefetcher.isPreloadJobRunning(url));
        IVideoSegments segments = new IntelliCache(RuntimeEnvironment.getApplication()).getSegments(url, video.length);
        assertEquals(2, segments.size());
        assertTrue(segments.get(0).isCached());
        long cached = segments.get(0).getEnd();
        // The cached head ends in (1,900,000, 2,000,000]. The check below shows its file holds
        // exactly the video's bytes up to that point.
        assertTrue("cached " + cached, cached > 1900000 && cached <= 2000000);
        assertFalse(segments.get(1).isCached());
        cache.bind();
        byte[] bytes = Files.readAllBytes(new File(cache.getCaches(url).get(0).link).toPath());
        cache.release();
        assertArrayEquals(Arrays.copyOf(video, (int) cached), bytes);
        // The tail is missing, so the video is not fully prefetched.
        assertFalse(prefetcher.isAlreadyPrefetched(url));
    }

    @Test
    public void aShortVideoIsCachedToItsLastByte() throws Exception {
        linkService = TestSupport.startLinkService(null, null);
        // 300,000 bytes is below the head size seen in the test above, so the whole video fits in
        // one job.
        String url = TestSupport.put(server, "short.mp4", TestSupport.randomBytes(300000));

        prefetcher.startPreloadJob(url);
        TestSupport.joinLoaders(prefetcher);

        assertTrue(prefetcher.isAlreadyPrefetched(url));
    }

    @Test
    public void aJobForAnUnreachableVideoEndsAndCanBeStartedAgain() throws Exception {
        linkService = TestSupport.startLinkService(null, null);
        // No such file exists on the server, so the fetch fails.
        String url = server.baseUrl() + "/files/missing.mp4";

        prefetcher.startPreloadJob(url);
        TestSupport.joinLoaders(prefetcher);

        assertEquals(Arrays.asList(url), finished);
        assertFalse(prefetcher.isPreloadJobRunning(url));
        // A finished job is no longer running, so a new start is accepted.
        prefetcher.startPreloadJob(url);
        assertTrue(prefetcher.isPreloadJobRunning(url));
        TestSupport.joinLoaders(prefetcher);
    }

    @Test
    public void aDailyMotionVideoIsPrefetchedFromTheLinkTheServiceResolved() throws Exception {
        linkService = TestSupport.startLinkService(null, null);
        // The stand-in server has no embed page, so only the link service's answer is at hand.
        String url = TestSupport.put(server, "short.mp4", TestSupport.randomBytes(300000)) + "?from=dailymotion.com/video/x2abc";

        prefetcher.startPreloadJob(url);
        TestSupport.joinLoaders(prefetcher);

        assertTrue(prefetcher.isAlreadyPrefetched(url));
    }

    @Test
    public void aVideoWhoseLengthCannotBeFetchedEndsTheJobWithoutACrash() throws Exception {
        // This service resolves every link to loopback port 1, where the loader's request for the
        // video's length fails.
        linkService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        linkService.createContext("/", ex -> {
            byte[] body = "Title!@!http://127.0.0.1:1/video.mp4".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        linkService.start();
        TestSupport.useLinkService("http://127.0.0.1:" + linkService.getAddress().getPort() + "/?url=");
        String url = TestSupport.put(server, "video.mp4", TestSupport.randomBytes(1000));
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Loader threads hand uncaught exceptions to the default handler, so collecting them here
        // shows whether the failure crashed a thread. The original handler returns in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            prefetcher.startPreloadJob(url);
            TestSupport.joinLoaders(prefetcher);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        assertEquals(new ArrayList<Throwable>(), crashes);
        assertEquals(Arrays.asList(url), finished);
    }

    @Test
    public void aRangeThatCannotBeFetchedEndsTheLoaderWithNothingSaved() {
        Option option = new Option();
        option.url = "http://127.0.0.1:1/video.mp4";
        List<Integer> saved = new ArrayList<>();

        // Calls the loader directly. The listener records the size of the output stream it
        // receives, and the failed connection should call it once with nothing written.
        new HttpPrefetchLoader(new Segment(), null, option, (os, o) -> saved.add(os.size())).read();

        assertEquals(Arrays.asList(0), saved);
    }

    @Test
    public void cancelPreloadJobEndsTheJobWithoutCaching() throws Exception {
        // The link service counts down asked when a request arrives and then blocks on hold. This
        // keeps the job at link resolution while the test cancels it.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch hold = new CountDownLatch(1);
        linkService = TestSupport.startLinkService(asked, hold);
        String url = TestSupport.put(server, "video.mp4", TestSupport.randomBytes(600000));

        prefetcher.startPreloadJob(url);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // A second request for a running job is ignored.
        prefetcher.startPreloadJob(url);
        prefetcher.cancelPreloadJob(url);
        // Releasing the service after the cancel lets the held loader finish. It must report once,
        // as the single entry in finished shows, and store nothing.
        hold.countDown();
        TestSupport.joinLoaders(prefetcher);

        assertEquals(Arrays.asList(url), finished);
        assertFalse(prefetcher.isPreloadJobRunning(url));
        cache.bind();
        assertTrue(cache.getCaches(url).isEmpty());
        cache.release();
    }
}
