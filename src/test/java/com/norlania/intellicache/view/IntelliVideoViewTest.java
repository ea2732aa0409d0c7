package com.norlania.intellicache.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.norlania.intellicache.LoopbackServer;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IntelliVideoViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LoopbackServer server;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        server = new LoopbackServer(tmp.newFolder());
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        // Detaching the view stops its proxy and frees port 9000.
        controller.destroy();
        server.stop();
    }

    @Test
    public void playsThroughTheProxyFromCacheAndNetworkAndCachesTheRest() throws Exception {
        byte[] video = server.put("video.mp4", 1300000);
        String url = server.url("video.mp4");
        String baseUrl = "https://video.example/watch?v=1";
        Activity activity = controller.get();
        Cache cache = new Cache(Database.getInstance(activity.getApplicationContext()));
        File cached = new File(activity.getExternalCacheDir(), "first.cache");
        Files.write(cached.toPath(), Arrays.copyOfRange(video, 0, 700000));
        cache.bind();
        cache.insertCache(baseUrl, 0, 700000, cached, video.length);
        cache.release();
        IntelliVideoView view = new IntelliVideoView(activity);
        activity.setContentView(view);

        view.setVideoURI(baseUrl, Uri.parse(url));
        byte[] body = TestSupport.proxyRequest(view, url, "bytes=100000-");

        assertEquals(video.length, view.getVideoContentLength());
        assertArrayEquals(Arrays.copyOfRange(video, 100000, video.length), body);
        assertEquals(Arrays.asList("/files/video.mp4 bytes=0-", "/files/video.mp4 bytes=700000-"), server.requests);
        cache.bind();
        List<Segment> segments = cache.getCaches(baseUrl);
        assertTrue(cache.isFullyPrefetched(baseUrl));
        cache.release();
        assertEquals(1, segments.size());
        assertArrayEquals(video, Files.readAllBytes(new File(segments.get(0).link).toPath()));
    }
}
