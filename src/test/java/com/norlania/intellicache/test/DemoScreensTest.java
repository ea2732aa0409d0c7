/*
 * Drives the demo screens. The preload and clear buttons of VideoListActivity are clicked, then a
 * list click opens DebugActivity. Its IntelliVideoView serves a range through the proxy, and its
 * LineView draws which byte ranges are cached. setUp swaps the activity's static link array for
 * videos served on loopback, and tearDown copies the old entries back. The checks read toasts, the
 * started intent and the lines drawn on a recording Canvas.
 */
package com.norlania.intellicache.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.widget.ListView;

import com.norlania.intellicache.R;
import com.norlania.intellicache.TestSupport;
import com.norlania.intellicache.prefetcher.Prefetcher;
import com.norlania.intellicache.view.IntelliVideoView;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DemoScreensTest {
    private StandInServer server;
    private HttpServer linkService;
    private String[] links;
    private String[] original;
    private ActivityController<DebugActivity> debug;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        server = StandInServer.start(0, null);
        linkService = TestSupport.startLinkService(null, null);
        // The demo list names public videos; the test serves its own on loopback instead.
        Field field = VideoListActivity.class.getDeclaredField("videoLinks");
        field.setAccessible(true);
        links = (String[]) field.get(null);
        original = links.clone();
        for (int i = 0; i < links.length; i++) {
            // Link 0 is 2,300,000 bytes, so preloading caches only its head. The others are
            // 300,000 bytes and are cached whole.
            links[i] = TestSupport.put(server, "v" + i + ".mp4", TestSupport.randomBytes(i == 0 ? 2300000 : 300000));
        }
    }

    @After
    public void tearDown() {
        if (debug != null) {
            debug.destroy();
        }
        System.arraycopy(original, 0, links, 0, links.length);
        TestSupport.restoreLinkService();
        linkService.stop(0);
        server.stop();
    }

    @Test
    public void videoListPreloadsClearsAndOpensTheDebugScreenThatPlaysWithTheCacheBar() throws Exception {
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        Prefetcher prefetcher = TestSupport.field(list, "prefetcher");
        list.findViewById(R.id.preloadButton).performClick();
        TestSupport.joinLoaders(prefetcher);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("completed"));
        // Indexes 3, so the list must hold at least four links.
        assertTrue(prefetcher.isAlreadyPrefetched(links[3]));

        list.findViewById(R.id.clearCacheButton).performClick();
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
        assertFalse(prefetcher.isAlreadyPrefetched(links[3]));

        list.findViewById(R.id.preloadButton).performClick();
        TestSupport.joinLoaders(prefetcher);
        ListView listView = (ListView) list.findViewById(R.id.listView);
        listView.performItemClick(null, 0, 0);
        Intent intent = null;
        // The activity may be started from another thread after the click, so the test polls for
        // the intent for up to 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; intent == null && System.currentTimeMillis() < end; ) {
            Thread.yield();
            intent = shadowOf(list).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(DebugActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(links[0], intent.getStringExtra("baseURL"));

        // The player first reads the end of the file, where an mp4 may keep its index.
        debug = Robolectric.buildActivity(DebugActivity.class, intent).setup();
        IntelliVideoView videoView = debug.get().findViewById(R.id.videoView);
        // 2,300,000 − 2,100,000 = 200,000 bytes come back.
        assertEquals(200000, TestSupport.proxyRequest(videoView, links[0], "bytes=2100000-").length);
        final List<MediaPlayer.OnVideoSizeChangedListener> sizeListener = new ArrayList<>();
        // Captures the size listener the view registers during onPrepared, so the test can fire a
        // 640 × 360 size change itself.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
                sizeListener.add(listener);
            }
        };
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        sizeListener.get(0).onVideoSizeChanged(player, 640, 360);
        // Runs main-thread work due within one second of test time, so work the view posted after
        // the size change runs before the bar is drawn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        LineView lineView = debug.get().findViewById(R.id.lineView);
        final List<String> lines = new ArrayList<>();
        lineView.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                // Blue lines count as cached. Each x is scaled back to a byte offset of the
                // 2,300,000-byte video and rounded to units of 100,000 bytes.
                lines.add((paint.getColor() == Color.BLUE ? "cached " : "missing ")
                        + Math.round(startX * 2300000 / lineView.getWidth() / 100000) + "-"
                        + Math.round(stopX * 2300000 / lineView.getWidth() / 100000));
            }
        });
        // The expected bar has the preloaded head to 2,000,000 and a gap to 2,100,000. It ends
        // with the tail from 2,100,000 to 2,300,000, fetched by the range request above and
        // cached.
        assertEquals(Arrays.asList("cached 0-20", "missing 20-21", "cached 21-23"), lines);
    }
}
