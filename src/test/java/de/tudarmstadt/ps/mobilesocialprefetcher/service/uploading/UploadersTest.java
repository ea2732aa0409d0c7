/*
 * Exercises the uploaders DataUploaderFactory creates for Facebook and YouTube tables against a
 * StandInServer started before each test and stopped after it. Each test stores rows through the
 * app's data sources and runs synchronizeData. It then checks the JSON objects the server recorded
 * under a device and table name. It also checks the sync state left behind: synced flags in the
 * database, or the watch-history timestamp in default SharedPreferences. watchHistoryUploader
 * reads that timestamp on every call, so each uploader it builds starts where the previous
 * successful one left off.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.SystemEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchHistoryDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchHistoryObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.systemevents.SystemEventsCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.synchronizer.DataSynchronizerTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.videosession.VideoSessionManager;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.videosession.VideoSessionTraceCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** Stored rows go out through the uploaders PrefetchingServiceCpuCycle builds, to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadersTest {

  @Rule public final TestRule databases = DataLayerTestSupport.freshDatabases();

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The first argument comes back as fb_user_id in uploaded rows. The second is the device key
   * that server.uploads is queried with.
   */
  private final DataUploaderFactory factory = new DataUploaderFactory("FB", "DEVICE", "INSTALL");
  private StandInServer server;

  @Before public void startServer() throws Exception {
    server = StandInServer.start(0, null);
  }

  @After public void stopServer() {
    server.stop();
  }

  @Test public void videoSessionAndTraceEventsAreUploadedUnsyncedThenMarkedSynced() throws Exception {
    IDbConnection fbDb = FacebookDbConnection.getInstance(app);
    VideoSessionsDataSource sessions = new VideoSessionsDataSource(fbDb);
    VideoTraceEventsDataSource events = new VideoTraceEventsDataSource(fbDb);
    VideoSessionManager manager = new VideoSessionManager(sessions, events);
    // One session with a pause at 1500 and a close yields three trace events: start, pause and
    // end, in that order.
    int sessionId = manager.createSession("https://www.youtube.com/watch?v=abcdefghijk", "WIFI_CONNECTED");
    new VideoSessionTraceCollector(events).videoPaused(sessionId, 1500);
    manager.closeSession(sessionId, 1500, "WIFI_CONNECTED");

    // Both tables post to the same /db endpoint; the server tells them apart by table name.
    String url = server.baseUrl() + "/db";
    assertTrue(factory.create(DataUploaderFactory.VIDEO_SESSIONS, sessions, url).synchronizeData());
    assertTrue(factory.create(DataUploaderFactory.VIDEO_TRACE, events, url).synchronizeData());

    List<JsonObject> sent = server.uploads("DEVICE", "VIDEO_SESSIONS");
    assertEquals(1, sent.size());
    // The stored watch URL goes out shortened to its youtu.be form.
    assertEquals("youtu.be/abcdefghijk", sent.get(0).get("url").getAsString());
    assertEquals("CLOSED", sent.get(0).get("status").getAsString());
    // Only a closed session carries an end field.
    assertTrue(sent.get(0).has("end"));
    assertEquals("FB", sent.get(0).get("fb_user_id").getAsString());
    List<JsonObject> trace = server.uploads("DEVICE", "VIDEO_TRACE_EVENTS");
    assertEquals(3, trace.size());
    assertEquals("SESSION_STARTS", trace.get(0).get("event_type").getAsString());
    assertEquals("1500", trace.get(1).get("playback_position").getAsString());
    assertEquals("SESSION_ENDS", trace.get(2).get("event_type").getAsString());

    // The sync flags can only be read with the databases open; both must show every row synced
    // after a successful upload.
    sessions.openDatabase();
    events.openDatabase();
    assertTrue(sessions.allEntriesSynced());
    assertEquals(0, events.getUnsyncedRows().length());
    events.closeDatabase();
    sessions.closeDatabase();
  }

  @Test public void youTubeTablesUploadOnlyRowsNewerThanTheStoredTimestamp() throws Exception {
    IDbConnection ytDb = YouTubeDbConnection.getInstance(app);
    WatchHistoryDataSource history = new WatchHistoryDataSource(ytDb);
    history.openDatabase();
    // Rows are inserted out of timestamp order (1000, 3000, 2000) to show the upload sorts them.
    history.insertEntry(watched("old", 1000));
    history.insertEntry(watched("newer", 3000));
    history.insertEntry(watched("new", 2000));
    history.closeDatabase();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // commit() writes synchronously, so watchHistoryUploader below already reads 1500.
    prefs.edit().putLong(app.getString(R.string.hl_timestamp), 1500).commit();

    assertTrue(watchHistoryUploader(server.baseUrl() + "/youtube-db").synchronizeData());

    List<JsonObject> sent = server.uploads("DEVICE", "watchhistory");
    // Timestamp 1000 is not after 1500 and is skipped. The other two go out in ascending timestamp
    // order, 2000 then 3000, and the stored timestamp advances to the largest sent.
    assertEquals(2, sent.size());
    assertEquals("new", sent.get(0).get("videoid").getAsString());
    assertEquals("newer", sent.get(1).get("videoid").getAsString());
    assertEquals(3000, prefs.getLong(app.getString(R.string.hl_timestamp), 0));

    // The next cycle starts at the new timestamp and has nothing to send.
    assertTrue(watchHistoryUploader(server.baseUrl() + "/youtube-db").synchronizeData());
    // The count stays 2: no row is newer than 3000, yet synchronizeData still reports success.
    assertEquals(2, server.uploads("DEVICE", "watchhistory").size());
  }

  /** A refused upload keeps the rows, and the stored timestamp, for the next cycle. */
  @Test public void refusedUploadLeavesRowsUnsyncedAndTimestampUnchanged() throws Exception {
    IDbConnection ytDb = YouTubeDbConnection.getInstance(app);
    // Starts from timestamp 0, so the single row at 2000 is unsynced.
    WatchHistoryDataSource history = new WatchHistoryDataSource(ytDb, 0);
    history.openDatabase();
    history.insertEntry(watched("v", 2000));
    history.closeDatabase();

    // The /refused endpoint makes synchronizeData return false.
    assertFalse(watchHistoryUploader(server.baseUrl() + "/refused").synchronizeData());
    // The timestamp was never written, so it reads as the default 0.
    assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong(app.getString(R.string.hl_timestamp), 0));
    history.openDatabase();
    assertEquals(1, history.getUnsyncedRows().getJSONArray("watchhistory").length());
    history.closeDatabase();
  }

  /** Rows sharing the timestamp where the cap falls are all read, since the next call starts past it. */
  @Test public void rowsSharingATimestampAreNotSplitByTheCap() throws Exception {
    WatchHistoryDataSource history = new WatchHistoryDataSource(YouTubeDbConnection.getInstance(app), 0);
    history.openDatabase();
    // Writes COUNT + 1 rows, one more than the cap, since i runs from 0 to COUNT inclusive, all at
    // timestamp 2000.
    for (int i = 0; i <= YouTubeDataSource.COUNT; i++) {
      history.insertEntry(watched("v" + i, 2000));
    }
    assertEquals(YouTubeDataSource.COUNT + 1, history.getUnsyncedRows().getJSONArray("watchhistory").length());
    history.closeDatabase();
  }

  @Test public void systemEventsGoOutWithoutAFacebookId() throws Exception {
    SystemEventsDataSource events = new SystemEventsDataSource(FacebookDbConnection.getInstance(app));
    // Records one system event through the collector.
    new SystemEventsCollector(events).trafficStats(1, 2);
    // A null Facebook id must not stop the system-events upload.
    assertTrue(new DataUploaderFactory(null, "DEVICE", "INSTALL")
        .create(DataUploaderFactory.SYSTEM_EVENTS, events, server.baseUrl() + "/db").synchronizeData());
    assertEquals(1, server.uploads("DEVICE", "SYSTEM_EVENTS").size());
  }

  @Test public void anEmptyListOfUploadersStillCompletes() throws Exception {
    CountDownLatch completed = new CountDownLatch(1);
    // With no uploaders the callback must still fire. The 10-second await stops the test from
    // hanging if it never does.
    new DataSynchronizerTask(successful -> completed.countDown()).runAsync(new ArrayList<IDataUploader>());
    assertTrue(completed.await(10, TimeUnit.SECONDS));
  }

  private IDataUploader watchHistoryUploader(String url) {
    // Reads the stored timestamp at call time, so a second call after a successful upload starts
    // at the advanced value.
    long stored = PreferenceManager.getDefaultSharedPreferences(app).getLong(app.getString(R.string.hl_timestamp), 0);
    // "watchhistory" is the table name the server files these rows under.
    return factory.create("watchhistory", new WatchHistoryDataSource(YouTubeDbConnection.getInstance(app), stored),
        url);
  }

  private static WatchHistoryObject watched(String videoId, long timestamp) {
    WatchHistoryObject o = new WatchHistoryObject();
    o.setDevice_id("DEVICE");
    o.setChannel_id("CHANNEL");
    o.setVideo_id(videoId);
    o.setViewed_on(timestamp);
    // viewed_on and timestamp hold the same value, so the filter gives the same result whichever
    // field it reads.
    o.setTimestamp(timestamp);
    return o;
  }
}
