/*
 * Tests YouTubeActivity. A watch link tapped in the page reaches the activity through the
 * socialMonitor bridge and is resolved by the link service on StandInServer. The result is either
 * a VIEW intent for VideoPlayerActivity or a toast with the video_cannot_be_played text. setUp
 * points every link-service entry at the server and writes the file the resolved link names;
 * clickVideo calls the bridge by reflection, and waitForPlayerOrMessage polls for whichever result
 * comes first.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;
import standin.StandInServer;

/**
 * Browsing YouTube in the app: a clicked video is resolved and opened in the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class YouTubeActivityTest {

    /**
     * The id in this link comes back in the player extras as youtubevideoid and inside the short
     * base URL.
     */
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=sampleVid01";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.shared();
        // Configuration reads the link-service settings once, when it loads; a test that ran
        // earlier in this JVM may have loaded it before the stand-in's settings were applied.
        String[] linkServices = Configuration.YOUTUBE_DL_WEB_SERVICES;
        // Entries are replaced one by one in the existing array, so every link service uses the
        // server's msp.youtubedl.url setting.
        for (int i = 0; i < linkServices.length; i++) {
            linkServices[i] = server.settings().get("msp.youtubedl.url");
        }
        // The sample data maps the watch link to this file, which the link service resolves.
        Files.write(new File(server.filesDir(), "sample.mp4").toPath(), new byte[4096]);
    }

    @Test
    public void clickedVideoOpensPlayer() throws Exception {
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The activity opens the mobile YouTube site first.
        assertEquals("https://m.youtube.com", shadowOf(webView).getLastLoadedUrl());

        // The link service gives yt-dlp 10 s per link; on a busy machine that can run out, and the
        // user sees the error message. The user would then tap again, and so does the test.
        Intent player = null;
        // At most three taps; the loop stops as soon as a player intent comes back, so only a
        // message leads to another tap.
        for (int attempt = 0; attempt < 3 && player == null; attempt++) {
            clickVideo(webView, WATCH_URL);
            player = waitForPlayerOrMessage(activity);
        }
        assertNotNull("the player was not started", player);

        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(server.baseUrl() + "/files/sample.mp4", player.getDataString());
        // Besides the socialNetwork value of 744, the intent carries the video id, the short
        // youtu.be base URL and the resolved file as uri.
        assertEquals(744, player.getIntExtra("socialNetwork", -1));
        assertEquals("sampleVid01", player.getStringExtra("youtubevideoid"));
        assertEquals("youtu.be/sampleVid01", player.getStringExtra("baseURL"));
        assertEquals(server.baseUrl() + "/files/sample.mp4", player.getStringExtra("uri"));
        assertNotNull(player.getStringExtra("title"));
        // The intent is implicit and must resolve through the manifest to the player activity.
        assertEquals("de.tudarmstadt.ps.mobilesocialprefetcher.activities.VideoPlayerActivity",
                activity.getPackageManager().resolveActivity(player, 0).activityInfo.name);
    }

    /** A video the link service can't resolve shows a message and opens nothing. */
    @Test
    public void unresolvableVideoShowsMessage() throws Exception {
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        // An id that the link service cannot resolve.
        clickVideo((WebView) activity.findViewById(R.id.webView), "https://www.youtube.com/watch?v=unknownVid1");

        // A null result means the toast came before any started activity.
        assertNull(waitForPlayerOrMessage(activity));
        assertEquals(activity.getString(R.string.video_cannot_be_played), ShadowToast.getTextOfLatestToast());
    }

    /** Calls the page script's bridge as a click on a watch link does. */
    private static void clickVideo(WebView webView, String url) throws Exception {
        // The object the activity registered on the WebView under the name socialMonitor.
        Object bridge = shadowOf(webView).getJavascriptInterface("socialMonitor");
        Method clicked = bridge.getClass().getMethod("onYouTubeVideoClicked", String.class);
        // setAccessible lets the call reach the method even when the bridge's class is not public.
        clicked.setAccessible(true);
        clicked.invoke(bridge, url);
    }

    /** The started player intent, or null once the error message is shown. */
    private static Intent waitForPlayerOrMessage(YouTubeActivity activity) throws Exception {
        // Clears toasts from an earlier attempt, so only a toast shown after this call ends the
        // wait.
        ShadowToast.reset();
        long end = System.currentTimeMillis() + 40000;
        Intent started;
        // Stops at the first of a started activity or a toast, idling the main looper every 10 ms
        // so posted results run, and fails after 40 s.
        while ((started = shadowOf(activity).getNextStartedActivity()) == null
                && ShadowToast.getLatestToast() == null) {
            if (System.currentTimeMillis() > end) {
                fail("neither the player nor a message was shown");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The started intent, or null when a toast ended the loop.
        return started;
    }
}
