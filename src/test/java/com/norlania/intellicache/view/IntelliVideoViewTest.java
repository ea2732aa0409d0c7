package com.norlania.intellicache.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.norlania.intellicache.TestSupport;
import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.db.Segment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
        String baseUrl = "https://video.example/watch?v=1";
        // The cached piece differs from the origin's bytes, so the body shows where each range came from.
        byte[] piece = TestSupport.randomBytes(700000);
        insert(baseUrl, 0, piece, video.length);

        view.setVideoURI(baseUrl, Uri.parse(url));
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
        assertArrayEquals(video, Files.readAllBytes(new File(segments.get(0).link).toPath()));
    }

    @Test
    public void aMissingRangeBeforeACachedPieceIsServedWithoutCuttingTheResponse() throws Exception {
        byte[] video = TestSupport.randomBytes(1200000);
        String url = TestSupport.put(server, "video.mp4", video);
        insert(url, 0, Arrays.copyOfRange(video, 0, 300000), video.length);
        File last = insert(url, 600000, Arrays.copyOfRange(video, 600000, 900000), video.length);

        view.setVideoURI(url, Uri.parse(url));

        assertArrayEquals(video, TestSupport.proxyRequest(view, url, "bytes=0-"));
        assertTrue(last.exists());
    }

    @Test
    public void theHeadBeforeTheFirstCachedPieceIsFetchedFromTheNetwork() throws Exception {
        byte[] video = TestSupport.randomBytes(900000);
        String url = TestSupport.put(server, "video.mp4", video);
        // The cached piece differs from the origin's bytes, so the body shows where each range came from.
        byte[] piece = TestSupport.randomBytes(400000);
        insert(url, 500000, piece, video.length);

        view.setVideoURI(url, Uri.parse(url));

        System.arraycopy(piece, 0, video, 500000, piece.length);
        assertArrayEquals(video, TestSupport.proxyRequest(view, url, "bytes=0-"));
    }

    private File insert(String baseUrl, long start, byte[] bytes, long total) throws Exception {
        File file = new File(controller.get().getExternalCacheDir(), start + ".cache");
        Files.write(file.toPath(), bytes);
        cache.bind();
        cache.insertCache(baseUrl, start, bytes.length, file, total);
        cache.release();
        return file;
    }
}
