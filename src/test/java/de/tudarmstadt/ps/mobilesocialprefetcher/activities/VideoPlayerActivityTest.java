/*
 * Drives VideoPlayerActivity under Robolectric with intents like those the app's Facebook and
 * YouTube screens, or another app, would send. Each test checks which URI the video view gets,
 * whether playback starts, the title shown and the rows written to the Facebook and YouTube trace
 * databases. setUp points every link-service entry of Configuration at the shared StandInServer
 * and clears three static database singletons, so each test opens its own database. launch records
 * every controller, so tearDown can destroy the activities and put the link-service entries back.
 * Tests that resolve links off the main thread poll with a deadline and idle the main looper
 * between checks.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.videoview.TraceableVideoView;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Constants;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.VideoIntentUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayerActivityTest {

    /**
     * Prefix the activity puts before a network URI, so the video plays through the local proxy; a
     * file URI gets no prefix, as the local-file test shows.
     */
    private static final String PROXY = "http://127.0.0.1:9000/";
    /**
     * Every activity started by launch, in start order. tearDown pauses, stops and destroys each
     * one, so a test that destroys one itself must remove it from this list first.
     */
    private final List<ActivityController<VideoPlayerActivity>> controllers = new ArrayList<>();
    private StandInServer server;
    /**
     * Copy of the link-service entries as they were before setUp overwrote them; tearDown restores
     * them.
     */
    private String[] services;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.shared();
        // Configuration reads its addresses once, when it loads, which an earlier test (through
        // Logger) may have caused before the stand-in's settings were set.
        services = Configuration.YOUTUBE_DL_WEB_SERVICES.clone();
        // Every entry gets the same address, so whichever link service is asked reaches
        // StandInServer's ytdl endpoint with the link appended as the url parameter.
        Arrays.fill(Configuration.YOUTUBE_DL_WEB_SERVICES, server.baseUrl() + "/ytdl/?url=");
        // Robolectric gives each test a new application; the singletons must not keep the last one.
        ReflectionHelpers.setStaticField(FacebookDbConnection.class, "sInstance", null);
        // Cleared like sInstance above, so both yt() and the activity build a helper on this
        // test's application.
        ReflectionHelpers.setStaticField(YouTubeDbConnection.class, "databaseHelper", null);
        ReflectionHelpers.setStaticField(com.norlania.intellicache.db.Database.class, "instance", null);
    }

    @After
    public void tearDown() {
        // Destroying detaches the video view, which stops its proxy and frees port 9000.
        for (ActivityController<VideoPlayerActivity> c : controllers) {
            // Runs the lifecycle down in the order Android would; each controller is torn down
            // once, because tests that finish one early remove it from the list.
            c.pause().stop().destroy();
        }
        // Copies the saved values back into the same array object that setUp changed in place,
        // rather than replacing the field.
        System.arraycopy(services, 0, Configuration.YOUTUBE_DL_WEB_SERVICES, 0, services.length);
    }

    @Test
    public void facebookVideoWithItsExtrasPlaysThroughTheProxyInANewSession() {
        // Only the URI handed to the video view is read here; nothing is fetched from port 1.
        String uri = "http://127.0.0.1:1/v/clip.mp4";
        // The title has exactly 50 characters, which exercises the title shortening checked below.
        VideoPlayerActivity activity = launch(playIntent(uri, "http://127.0.0.1:1/v/clip",
                "A title of exactly fifty characters, said the post", Constants.VIDEO_FROM_FACEBOOK));

        ShadowVideoView video = shadowOf(activity.getVideoView());
        assertEquals(PROXY + uri, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The 50-character title is shown as its first 40 characters ("...said" cut to "sai")
        // followed by "... ".
        assertEquals("A title of exactly fifty characters, sai... ", title(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // The session row stores the base URL from the extras, not the URI that is played.
        assertEquals(Arrays.asList("http://127.0.0.1:1/v/clip"),
                column(fb(), "SELECT base_url FROM VIDEO_SESSIONS"));
        // A new session logs its start before the play event, which is the order of their ids.
        assertEquals(Arrays.asList("SESSION_STARTS", "VIDEO_PLAYED"),
                column(fb(), "SELECT event_type FROM VIDEO_TRACE_EVENTS ORDER BY id"));
    }

    @Test
    public void otherLinkIsResolvedByTheLinkServiceAndPlayed() throws Exception {
        // 4096 zero bytes, served as /files/sample.mp4, which the link service returns as the
        // direct link.
        Files.write(new File(server.filesDir(), "sample.mp4").toPath(), new byte[4096]);
        // Only the first link service is up and the fallbacks refuse at once, so one yt-dlp run
        // gets the resolvers' whole 12 s timeout even on a busy machine.
        Configuration.YOUTUBE_DL_WEB_SERVICES[1] = Configuration.YOUTUBE_DL_WEB_SERVICES[2] = "http://127.0.0.1:1/?url=";
        // A plain view intent, the way another app hands over a link, with no extras.
        VideoPlayerActivity activity = launch(viewIntent("https://www.youtube.com/watch?v=sampleVid01"));

        String direct = server.baseUrl() + "/files/sample.mp4";
        ShadowVideoView video = shadowOf(activity.getVideoView());
        // Polls every 20 ms for up to 60 s until the video view has a URI. Idling the main looper
        // lets results posted from the resolving thread run. A non-empty title while no URI is set
        // means the error text is shown, so the loop fails at once instead of waiting out the
        // deadline.
        for (long end = System.currentTimeMillis() + 60000; video.getVideoURIString() == null; Thread.sleep(20)) {
            assertTrue("link not resolved in time", System.currentTimeMillis() < end);
            assertTrue("link service failed", title(activity).isEmpty());
            ShadowLooper.idleMainLooper();
        }
        // The direct link from the link service is then played through the proxy like any other
        // network URI.
        assertEquals(PROXY + direct, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("sample", title(activity));
        // Links from other apps are logged as Facebook sessions.
        assertEquals(Arrays.asList(direct), column(fb(), "SELECT base_url FROM VIDEO_SESSIONS"));
    }

    @Test
    public void unresolvableLinkShowsTheError() throws Exception {
        // A link the link service cannot resolve.
        VideoPlayerActivity activity = launch(viewIntent("https://vimeo.example/123"));

        String error = activity.getString(R.string.video_cannot_be_played);
        // Polls for up to 30 s, idling the main looper, until the title view shows the
        // video_cannot_be_played string.
        for (long end = System.currentTimeMillis() + 30000; !error.equals(title(activity)); Thread.sleep(20)) {
            assertTrue("no error shown in time", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        // No URI was ever set on the video view, so nothing was played.
        assertEquals(null, shadowOf(activity.getVideoView()).getVideoURIString());
    }

    @Test
    public void localFilesAndStreamsPlayDirectlyWithoutSession() {
        String file = "file:///sdcard/Movies/clip.mp4";
        String stream = "http://127.0.0.1:1/live/index.m3u8";
        // A file URI is played as it is, without PROXY.
        VideoPlayerActivity local = launch(viewIntent(file));
        assertEquals(file, shadowOf(local.getVideoView()).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(local.getVideoView()).getCurrentVideoState());
        // Destroyed here and removed from controllers, so tearDown does not destroy it a second
        // time.
        controllers.remove(0).pause().stop().destroy();

        // A stream stays unlogged even when it comes with a social network.
        VideoPlayerActivity live = launch(playIntent(stream, stream, "live", Constants.VIDEO_FROM_FACEBOOK));
        // The stream still goes through the proxy, yet the check below finds no session row for
        // it.
        assertEquals(PROXY + stream, shadowOf(live.getVideoView()).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(live.getVideoView()).getCurrentVideoState());
        assertEquals(0, column(fb(), "SELECT id FROM VIDEO_SESSIONS").size());
    }

    @Test
    public void youTubeSessionRecordsEveryTraceEvent() {
        // A YouTube intent: its base URL is the watch link and its social network is
        // VIDEO_FROM_YOUTUBE.
        VideoPlayerActivity activity = launch(playIntent("http://127.0.0.1:1/v/yt.mp4",
                "https://www.youtube.com/watch?v=sampleVid01", "t", Constants.VIDEO_FROM_YOUTUBE));
        TraceableVideoView view = activity.getVideoView();
        MediaPlayer mp = new MediaPlayer();

        // Each step below should add one trace event, in the order the assertion lists: pause,
        // skip to 5000 ms, rotation, buffering start and end, network change, completion and
        // finish.
        view.pause();
        view.seekTo(5000);
        // Adding the land qualifier and delivering a configuration change makes the activity
        // record a horizontal rotation.
        RuntimeEnvironment.setQualifiers("+land");
        controllers.get(0).configurationChange();
        // The view's info listener is read from its mOnInfoListener field by reflection, so the
        // test makes the same calls a player would make while buffering.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(view, "mOnInfoListener");
        info.onInfo(mp, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        info.onInfo(mp, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        // The broadcast is delivered only when the main looper runs. Idling before the completion
        // callback keeps NETWORK_STATUS_CHANGE ahead of VIDEO_STOPPED_FIN.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        shadowOf(view).getOnCompletionListener().onCompletion(mp);
        // Finishing the activity ends the session, which adds the last event, SESSION_ENDS.
        activity.finish();

        assertEquals(Arrays.asList("SESSION_STARTS", "VIDEO_PLAYED", "VIDEO_PAUSED", "VIDEO_SKIPPED",
                "DEVICE_ROTATED_HORIZIONTAL", "BUFFERING_START", "BUFFERING_END", "NETWORK_STATUS_CHANGE",
                "VIDEO_STOPPED_FIN", "SESSION_ENDS"),
                column(yt(), "SELECT event_type FROM videotraceevents ORDER BY _id"));
        // The watch link is stored in its short form, "youtu.be/sampleVid01".
        assertEquals(Arrays.asList("youtu.be/sampleVid01"), column(yt(), "SELECT base_url FROM videosessions"));
        // The concatenation packs three columns into one string: session 1, playback position 0 at
        // the time of the skip, and skip target 5000.
        assertEquals(Arrays.asList("1|0|5000"),
                column(yt(), "SELECT session_id || '|' || playback_position || '|' || skipped_to"
                        + " FROM videotraceevents WHERE event_type = 'VIDEO_SKIPPED'"));
        // For a YouTube video the title view ends up hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.titleView).getVisibility());
        // A YouTube session writes nothing to the Facebook tables.
        assertEquals(0, column(fb(), "SELECT id FROM VIDEO_SESSIONS").size());
    }

    @Test
    public void startedYouTubeVideoAddsWatchHistoryRowOnceItsSizeIsKnown() throws Exception {
        // A token is stored under the received_token preference key before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.received_token), "token").commit();
        VideoPlayerActivity activity = launch(playIntent("http://127.0.0.1:1/v/yt.mp4",
                "https://www.youtube.com/watch?v=sampleVid01", "t", Constants.VIDEO_FROM_YOUTUBE)
                .putExtra(Constants.YOUTUBE_VIDEO_ID, "sampleVid01"));
        // A one-element array serves as a counter the anonymous listener can change.
        final int[] started = {0};
        activity.setOnPlayStartedListener(new VideoPlayerActivity.OnVideoStateChangedListener() {
            @Override
            public void onVideoStateChanged() {
                started[0]++;
            }
        });

        // Prepared before the size is known (a new MediaPlayer reports 0x0); the size comes later.
        MediaPlayer mp = new MediaPlayer();
        // onPrepared with a new MediaPlayer, which reports a size of 0x0, must not yet count as a
        // start.
        shadowOf(activity.getVideoView()).getOnPreparedListener().onPrepared(mp);
        assertEquals(0, started[0]);
        // The size listener is read back from mp's own field, which also shows that onPrepared
        // registered one on that player.
        MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
        size.onVideoSizeChanged(mp, 640, 360);
        // The same size reported twice still counts as one start, so started is 1, not 2.
        size.onVideoSizeChanged(mp, 640, 360);
        assertEquals(1, started[0]);

        String sql = "SELECT playlistid || '|' || channeltitle || '|' || videoid FROM watchhistory";
        // Polls every 20 ms for up to 20 s, without idling the looper, until watchhistory has a
        // row.
        for (long end = System.currentTimeMillis() + 20000; column(yt(), sql).isEmpty(); Thread.sleep(20)) {
            assertTrue("no watch history row in time", System.currentTimeMillis() < end);
        }
        // The row holds the salted hash of the channel id, the channel title and the video id,
        // joined by "|".
        assertEquals(Arrays.asList(Hashing.getSaltedHash("UCsampleChannel000000001") + "|Sample User|sampleVid01"),
                column(yt(), sql));
    }

    /** The intent the Facebook and YouTube screens send. */
    private static Intent playIntent(String uri, String baseUrl, String title, int socialNetwork) {
        // The extras are keyed by Constants.URI, BASE_URL and TITLE, and VideoIntentUtil builds
        // the intent from them.
        HashMap<String, String> info = new HashMap<>();
        info.put(Constants.URI, uri);
        info.put(Constants.BASE_URL, baseUrl);
        info.put(Constants.TITLE, title);
        return VideoIntentUtil.createPlayVideoIntent(RuntimeEnvironment.getApplication(), info, socialNetwork);
    }

    /** A video link handed over by another app. */
    private static Intent viewIntent(String link) {
        // setDataAndType sets both fields in one call, because setData alone clears the type and
        // setType alone clears the data; the manifest filter needs both.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link), "video/mp4");
    }

    /** Starts the activity the manifest picks for the intent. */
    private VideoPlayerActivity launch(Intent intent) {
        // Asks the package manager which activity the implicit intent reaches, so the manifest's
        // intent filter is tested as well.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(VideoPlayerActivity.class.getName(), target.activityInfo.name);
        // Makes the intent explicit for the resolved class before the activity is built from it.
        intent.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
        // setup drives the new activity through create, start and resume until it is visible.
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private static String title(VideoPlayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.titleView)).getText().toString();
    }

    private static IDbConnection fb() {
        return FacebookDbConnection.getInstance(RuntimeEnvironment.getApplication());
    }

    private static IDbConnection yt() {
        return YouTubeDbConnection.getInstance(RuntimeEnvironment.getApplication());
    }

    private static List<String> column(IDbConnection db, String sql) {
        List<String> values = new ArrayList<>();
        SQLiteDatabase database = db.openDatabase();
        // The cursor is closed by try-with-resources, and the finally block closes the database
        // even if the query throws.
        try (Cursor c = database.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // getString returns the text form of integer columns too, so ids and concatenated
                // numbers come back as strings.
                values.add(c.getString(0));
            }
        } finally {
            db.closeDatabase();
        }
        return values;
    }
}
