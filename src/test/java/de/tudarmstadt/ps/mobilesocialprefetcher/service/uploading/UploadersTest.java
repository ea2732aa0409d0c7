package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport.RecordingServer;
import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchHistoryDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchHistoryObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.videosession.VideoSessionManager;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.videosession.VideoSessionTraceCollector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Stored rows go out through the uploaders PrefetchingServiceCpuCycle builds, to a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadersTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final DataUploaderFactory factory = new DataUploaderFactory("FB", "DEVICE", "INSTALL");

  @After public void tearDown() throws Exception {
    DataLayerTestSupport.resetDatabases();
  }

  @Test public void videoSessionAndTraceEventsAreUploadedUnsyncedThenMarkedSynced() throws Exception {
    IDbConnection fbDb = FacebookDbConnection.getInstance(app);
    VideoSessionsDataSource sessions = new VideoSessionsDataSource(fbDb);
    VideoTraceEventsDataSource events = new VideoTraceEventsDataSource(fbDb);
    VideoSessionManager manager = new VideoSessionManager(sessions, events);
    int sessionId = manager.createSession("https://www.youtube.com/watch?v=abcdefghijk", "WIFI_CONNECTED");
    new VideoSessionTraceCollector(events).videoPaused(sessionId, 1500);
    manager.closeSession(sessionId, 1500, "WIFI_CONNECTED");

    try (RecordingServer server = new RecordingServer()) {
      assertTrue(factory.create(DataUploaderFactory.VIDEO_SESSIONS, sessions, server.url()).synchronizeData());
      assertTrue(factory.create(DataUploaderFactory.VIDEO_TRACE, events, server.url()).synchronizeData());
      assertEquals(2, server.bodies.size());

      JSONObject session = server.bodies.get(0).getJSONArray("VIDEO_SESSIONS").getJSONObject(0);
      assertEquals("youtu.be/abcdefghijk", session.getString("url"));
      assertEquals("CLOSED", session.getString("status"));
      assertTrue(session.has("end"));
      assertEquals("FB", session.getString("fb_user_id"));
      assertEquals("DEVICE", session.getString("device_id"));
      JSONArray trace = server.bodies.get(1).getJSONArray("VIDEO_TRACE_EVENTS");
      assertEquals(3, trace.length());
      assertEquals("SESSION_STARTS", trace.getJSONObject(0).getString("event_type"));
      assertEquals("1500", trace.getJSONObject(1).getString("playback_position"));
      assertEquals("SESSION_ENDS", trace.getJSONObject(2).getString("event_type"));

      sessions.openDatabase();
      events.openDatabase();
      assertTrue(sessions.allEntriesSynced());
      assertEquals(0, events.getUnsyncedRows().length());
      events.closeDatabase();
      sessions.closeDatabase();
    }
  }

  @Test public void youTubeTablesUploadOnlyRowsNewerThanTheStoredTimestamp() throws Exception {
    IDbConnection ytDb = YouTubeDbConnection.getInstance(app);
    WatchHistoryDataSource history = new WatchHistoryDataSource(ytDb);
    history.openDatabase();
    history.insertEntry(watched("old", 1000));
    history.insertEntry(watched("newer", 3000));
    history.insertEntry(watched("new", 2000));
    history.closeDatabase();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    prefs.edit().putLong(app.getString(R.string.hl_timestamp), 1500).commit();

    try (RecordingServer server = new RecordingServer()) {
      assertTrue(watchHistoryUploader(server).synchronizeData());
      assertEquals(1, server.bodies.size());

      JSONArray sent = server.bodies.get(0).getJSONArray("watchhistory");
      assertEquals(2, sent.length());
      assertEquals("new", sent.getJSONObject(0).getString("videoid"));
      assertEquals("newer", sent.getJSONObject(1).getString("videoid"));
      assertEquals(3000, prefs.getLong(app.getString(R.string.hl_timestamp), 0));

      // The next cycle starts at the new timestamp and has nothing to send.
      assertTrue(watchHistoryUploader(server).synchronizeData());
      assertEquals(1, server.bodies.size());
    }
  }

  /** A refused upload keeps the rows, and the stored timestamp, for the next cycle. */
  @Test public void refusedUploadLeavesRowsUnsyncedAndTimestampUnchanged() throws Exception {
    IDbConnection ytDb = YouTubeDbConnection.getInstance(app);
    WatchHistoryDataSource history = new WatchHistoryDataSource(ytDb, 0);
    history.openDatabase();
    history.insertEntry(watched("v", 2000));
    history.closeDatabase();

    try (RecordingServer server = new RecordingServer()) {
      server.status = 500;
      assertFalse(watchHistoryUploader(server).synchronizeData());
    }
    assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong(app.getString(R.string.hl_timestamp), 0));
    history.openDatabase();
    assertEquals(1, history.getUnsyncedRows().getJSONArray("watchhistory").length());
    history.closeDatabase();
  }

  private IDataUploader watchHistoryUploader(RecordingServer server) {
    long stored = PreferenceManager.getDefaultSharedPreferences(app).getLong(app.getString(R.string.hl_timestamp), 0);
    return factory.create("watchhistory", new WatchHistoryDataSource(YouTubeDbConnection.getInstance(app), stored),
        server.url());
  }

  private static WatchHistoryObject watched(String videoId, long timestamp) {
    WatchHistoryObject o = new WatchHistoryObject();
    o.setDevice_id("DEVICE");
    o.setChannel_id("CHANNEL");
    o.setVideo_id(videoId);
    o.setViewed_on(timestamp);
    o.setTimestamp(timestamp);
    return o;
  }
}
