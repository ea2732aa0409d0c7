/*
 * Plays videos through IntelliVideoView's local proxy on port 9000. It compares what the proxy
 * returns with the origin's bytes and with the pieces stored in the cache. setVideoURI takes a
 * cache key and a network URI; the proxy serves stored pieces for the key and fetches the gaps
 * from the URI. Cached pieces often get bytes unlike the origin's, so the expected body is built
 * by copying them over the origin data. Each test builds a fresh activity and database and
 * destroys the activity afterwards.
 */
package com.norlania.intellicache.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import com.norlania.intellicache.TestSupport;
import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.db.Segment;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IntelliVideoViewTest {
    private StandInServer server;
    private ActivityController<Activity> controller;
    private Cache cache;
    private IntelliVideoView view;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        server = StandInServer.start(0, null);
        controller = Robolectric.buildActivity(Activity.class).setup();
        cache = new Cache(Database.getInstance(controller.get().getApplicationContext()));
        view = new IntelliVideoView(controller.get());
        controller.get().setContentView(view);
    }

    @After
    public void tearDown() {
        // Detaching the view stops its proxy and frees port 9000.
        controller.destroy();
        server.stop();
    }

    @Test
    public void playsThroughTheProxyFromCacheAndNetworkAndCachesTheRest() throws Exception {
        byte[] video = TestSupport.randomBytes(1300000);
        String url = TestSupport.put(server, "video.mp4", video);
        // The cache key differs from the network URL, so the piece is found by key and only the
        // missing bytes come from url.
        String baseUrl = "https://video.example/watch?v=1";
        // The cached piece differs from the origin's bytes, so the body shows where each range came from.
        byte[] piece = TestSupport.randomBytes(700000);
        // Caches bytes 0 to 700,000 of a 1,300,000-byte video.
        insert(baseUrl, 0, piece, video.length);

        view.setVideoURI(baseUrl, Uri.parse(url));
        // The expected body is the piece's bytes from 100,000 to 700,000, then the origin's bytes
        // from 700,000 to 1,300,000.
        byte[] body = TestSupport.proxyRequest(view, url, "bytes=100000-");

        assertEquals(video.length, view.getVideoContentLength());
        // The player and the cache get the cached piece, then the origin's bytes after it.
        System.arraycopy(piece, 0, video, 0, piece.length);
        assertArrayEquals(Arrays.copyOfRange(video, 100000, video.length), body);
        cache.bind();
        List<Segment> segments = cache.getCaches(baseUrl);
        assertTrue(cache.isFullyPrefetched(baseUrl));
        cache.release();
        assertEquals(1, segments.size());
        // One row remains, and its file holds all 1,300,000 bytes with the piece first. So the
        // fetched tail was joined onto the cached piece's file.
        assertArrayEquals(video, Files.readAllBytes(new File(segments.get(0).link).toPath()));
    }

    @Test
    public void aMissingRangeBeforeACachedPieceIsServedWithoutCuttingTheResponse() throws Exception {
        byte[] video = TestSupport.randomBytes(1200000);
        String url = TestSupport.put(server, "video.mp4", video);
        // The real pieces at 0–300,000 and 600,000–900,000 leave the gaps 300,000–600,000 and
        // 900,000–1,200,000 to the network. The full body must still arrive in one response.
        insert(url, 0, Arrays.copyOfRange(video, 0, 300000), video.length);
        File last = insert(url, 600000, Arrays.copyOfRange(video, 600000, 900000), video.length);

        view.setVideoURI(url, Uri.parse(url));

        assertArrayEquals(video, TestSupport.proxyRequest(view, url, "bytes=0-"));
        // The later piece's file stays in place after the response.
        assertTrue(last.exists());
    }

    @Test
    public void theHeadBeforeTheFirstCachedPieceIsFetchedFromTheNetwork() throws Exception {
        byte[] video = TestSupport.randomBytes(900000);
        String url = TestSupport.put(server, "video.mp4", video);
        // The cached piece differs from the origin's bytes, so the body shows where each range came from.
        byte[] piece = TestSupport.randomBytes(400000);
        // Only 500,000 to 900,000 is cached, so the first 500,000 bytes must come from the network
        // before the piece's bytes.
        insert(url, 500000, piece, video.length);

        view.setVideoURI(url, Uri.parse(url));

        System.arraycopy(piece, 0, video, 500000, piece.length);
        assertArrayEquals(video, TestSupport.proxyRequest(view, url, "bytes=0-"));
    }

    @Test
    public void aSecondConnectionWhileTheFirstStreamsGetsItsOwnResponse() throws Exception {
        byte[] video = TestSupport.randomBytes(1000000);
        // The piece sits at 600,000–700,000, so both connections start with a network range from
        // 0.
        insert("http://origin/video.mp4", 600000, Arrays.copyOfRange(video, 600000, 700000), video.length);
        // An origin that pauses in the middle of the first range it streams to the proxy.
        CountDownLatch streaming = new CountDownLatch(1);
        AtomicInteger requests = new AtomicInteger();
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.setExecutor(Executors.newCachedThreadPool());
        origin.createContext("/", ex -> {
            // Takes the range start by stripping every non-digit, which gives 0 for an open range
            // such as "bytes=0-".
            int start = Integer.parseInt(ex.getRequestHeaders().getFirst("Range").replaceAll("\\D", ""));
            // Only the second request the origin receives pauses. It sends 65,536 bytes, flushes,
            // signals streaming and waits two seconds before sending the rest.
            boolean pause = requests.incrementAndGet() == 2;
            try (OutputStream os = ex.getResponseBody()) {
                ex.sendResponseHeaders(206, video.length - start);
                os.write(video, start, 65536);
                if (pause) {
                    os.flush();
                    streaming.countDown();
                    Thread.sleep(2000);
                }
                os.write(video, start + 65536, video.length - start - 65536);
            } catch (Exception e) {
                // the proxy went away
            }
        });
        origin.start();
        String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/video.mp4";
        view.setVideoURI("http://origin/video.mp4", Uri.parse(url));
        Object proxy = TestSupport.field(view, "proxy");
        // Waits until the proxy's handler thread is up before connecting.
        while (TestSupport.field(proxy, "handler") == null) {
            Thread.yield();
        }

        try (Socket first = new Socket("127.0.0.1", 9000)) {
            // The first connection sends its request and never reads. The loop below advances the
            // shadow clock until the origin is in its pause, so the second request arrives while a
            // response is still streaming.
            first.getOutputStream().write(("GET /" + url + " HTTP/1.1\r\nRange: bytes=0-\r\n\r\n").getBytes("ISO-8859-1"));
            while (!streaming.await(50, TimeUnit.MILLISECONDS)) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            }
            // The second connection must get the whole video in its own response.
            assertArrayEquals(video, TestSupport.proxyRequest(view, url, "bytes=0-"));
        } finally {
            origin.stop(0);
        }
    }

    @Test
    public void aStoppedProxyEndsItsHandlerThread() throws Exception {
        String url = TestSupport.put(server, "video.mp4", TestSupport.randomBytes(1000));
        view.setVideoURI(url, Uri.parse(url));
        TestSupport.proxyRequest(view, url, "bytes=0-");
        // Read after a request has been served, so this is the handler of the first proxy.
        Handler handler = TestSupport.field(TestSupport.field(view, "proxy"), "handler");

        // A new video stops the proxy of the last one.
        view.setVideoURI(url, Uri.parse(url));

        Thread thread = handler.getLooper().getThread();
        // The handler's looper thread must end within five seconds once its proxy is stopped.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    private File insert(String baseUrl, long start, byte[] bytes, long total) throws Exception {
        // Files are named by start offset, so two pieces with the same start in one test would
        // share a file.
        File file = new File(controller.get().getExternalCacheDir(), start + ".cache");
        Files.write(file.toPath(), bytes);
        cache.bind();
        cache.insertCache(baseUrl, start, bytes.length, file, total);
        cache.release();
        return file;
    }
}
