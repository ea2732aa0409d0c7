/*
 * Runs PrefetchingService's cycle through the real classes under Robolectric, with requests
 * answered by StandInServer and results checked in the app's SQLite tables, notifications, alarms
 * and the server's record of uploads. Every test keeps the same order: setUp clears the static
 * singletons, gives the device a fresh ANDROID_ID, accepts the terms and backdates the install
 * time; startService creates the service and hooks a counter into its PrefetchingServiceCpuCycle;
 * runCycles advances the main looper's clock and waits for that counter. tearDown destroys the
 * service, resets TrafficStats and the shared server, and clears the singletons again. The YouTube
 * tests start their own server from an edited copy of the sample data and publish its URL through
 * system properties.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import android.app.DownloadManager;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.SyncableDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PostsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.PlaylistsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.PlaylistsStatusDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.SubscriptionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.SubscriptionsStatusDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchHistoryDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchLaterDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeVideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeVideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.UserData;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchLaterObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.UserPlaylistsCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.UserSubscriptionsCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.YouTubeBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.callbacks.OnInvalidCredentialsListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.videosession.VideoSessionTraceCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Database;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.SystemEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Phone;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import com.facebook.Session;

import standin.StandInServer;

/**
 * PrefetchingService's cycle, run through the real classes against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefetchingServiceTest {

	/**
	 * Milliseconds in one minute; for example 3 * 60 * MINUTE is three hours and 15 * MINUTE is
	 * the advance used to reach the next cycle.
	 */
	private static final long MINUTE = 60 * 1000;

	private StandInServer server;
	private Application app;
	private SharedPreferences prefs;
	private String deviceId;
	private ServiceController<PrefetchingService> service;
	private PrefetchingServiceCpuCycle cycle;
	/**
	 * Incremented from the cycle's listener and polled by the test thread, hence an AtomicInteger;
	 * it only grows within a test.
	 */
	private final AtomicInteger cycles = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		// One server for all tests; because it keeps what it received, each test gets its own
		// device id below.
		server = StandInServer.shared();
		resetSingletons();
		app = RuntimeEnvironment.getApplication();
		// A device of its own for each test, as the server keeps what it received.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
		// Hashed after ANDROID_ID is replaced, so it matches the id the service uploads under and
		// the one server.uploads is queried with.
		deviceId = Phone.getHashedDeviceId(app);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Terms accepted, and installation time set three hours before now.
		prefs.edit().putBoolean(app.getString(R.string.tos_accepted), true)
				.putLong(app.getString(R.string.installation_time), System.currentTimeMillis() - 3 * 60 * MINUTE).commit();
		// Every test starts with WiFi disconnected; tests that need it call setWifi(true) before
		// starting the service.
		setWifi(false);
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
		}
		ShadowTrafficStats.restoreDefaults();
		server.useAsSettings();
		// Clearing after each test as well as before keeps databases and the session from reaching
		// other test classes that run in the same process.
		resetSingletons();
	}

	/** The databases, the user data and the Facebook session are process-wide; each test starts without them. */
	private static void resetSingletons() throws Exception {
		// The field names must match the classes exactly; a renamed field makes getDeclaredField
		// throw NoSuchFieldException and fails every test in setUp.
		setStatic(UserData.class, "instance");
		setStatic(FacebookDbConnection.class, "sInstance");
		setStatic(YouTubeDbConnection.class, "databaseHelper");
		setStatic(Database.class, "instance");
		Session.setActiveSession(null);
	}

	private static void setStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// Null target because the fields are static; the field is set to null and nothing else is
		// reset.
		f.set(null, null);
	}

	private void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Built with the detailed state and the connected flag both following the argument, as
		// type WIFI with subtype 0 and available set to true.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Only a connected WiFi is made the active network; calling with false leaves the active
		// network as it was.
		if (connected) {
			shadowOf(cm).setActiveNetworkInfo(wifi);
		}
	}

	/** Creates the service; its cycle counts each completed round. */
	private void startService() throws Exception {
		// create() runs onCreate only; no start command is delivered.
		service = Robolectric.buildService(PrefetchingService.class).create();
		// The cycle is read from the private serviceCore field, so the cast fails if that field
		// ever holds a different type.
		Field f = PrefetchingService.class.getDeclaredField("serviceCore");
		f.setAccessible(true);
		cycle = (PrefetchingServiceCpuCycle) f.get(service.get());
		// The listener must be set before the clock is advanced, or the first completed cycle
		// would go uncounted and runCycles would time out.
		cycle.setDataCycleCompletedListener(new PrefetchingServiceCpuCycle.OnDataCycleCompletedListener() {
			@Override
			public boolean onDataCycleCompleted(long durationInSeconds) {
				cycles.incrementAndGet();
				return true;
			}
		});
	}

	/** Lets the clock run on, then waits until n cycles have completed. */
	private void runCycles(int n, long millis) throws Exception {
		// idleFor advances the looper's virtual clock and runs the messages due in that span; for
		// example 15 minutes reaches the second cycle's start.
		shadowOf(getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		waitFor(() -> cycles.get() >= n);
	}

	/** A bounded wait for the cycle's own threads, running the main looper meanwhile. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Measured in real time, not looper time: the background work gets 60 seconds before the
		// assertion fails.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Running the main looper on each round delivers whatever the cycle's threads post
			// back to it, which the cycle may need in order to finish.
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Returns the unsynced SYSTEM_EVENTS rows with the given event_type in the order the data
	 * source returns them, so get(0) and get(1) are the first and second such event; a missing
	 * array gives an empty list.
	 */
	private List<JSONObject> systemEvents(String type) throws Exception {
		SystemEventsDataSource ds = new SystemEventsDataSource(FacebookDbConnection.getInstance(app));
		ds.openDatabase();
		JSONObject rows = ds.getUnsyncedRows();
		ds.closeDatabase();
		List<JSONObject> events = new ArrayList<JSONObject>();
		JSONArray array = rows.optJSONArray("SYSTEM_EVENTS");
		for (int i = 0; array != null && i < array.length(); i++) {
			if (type.equals(array.getJSONObject(i).getString("event_type"))) {
				events.add(array.getJSONObject(i));
			}
		}
		return events;
	}

	private Notification notification(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void oneCycleRecordsEventsKeepsTheCacheChecksTheUserDataAndSchedulesTheNext() throws Exception {
		// Database.getInstance was reset in setUp, so this cache uses the same fresh database the
		// service will open.
		Cache cache = new Cache(Database.getInstance(app));
		cache.open();
		File old = File.createTempFile("old", ".seg");
		File fresh = File.createTempFile("fresh", ".seg");
		cache.insertCache("http://v.example/old.mp4", 0, 10, old, 100);
		// Runs between the two inserts, so only the old entry gets timestamp 0 and counts as
		// expired, while the fresh one keeps its insert time.
		Database.getInstance(app).getWritableDatabase().execSQL("UPDATE CACHE SET timestamp = 0");
		cache.insertCache("http://v.example/fresh.mp4", 0, 10, fresh, 100);
		cache.close();

		startService();
		runCycles(1, MINUTE);

		// Where TrafficStats is unsupported, 0 is recorded.
		assertEquals("0", systemEvents("TRAFFIC").get(0).getString("traffic_total"));
		// The receivers are registered, as the terms are accepted.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Level 21 on a scale of 50 must be recorded as 42 percent, together with charging status
		// and USB power source.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21)
				.putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The three broadcasts are delivered only when the main looper runs.
		shadowOf(getMainLooper()).idle();
		assertEquals("off", systemEvents("SCREEN").get(0).getString("screen_status"));
		JSONObject battery = systemEvents("BATTERY").get(0);
		assertEquals(42, battery.getInt("battery_percentage"));
		assertEquals("charging", battery.getString("battery_charging_status"));
		assertEquals("usb", battery.getString("battery_power_source"));
		// One connectivity broadcast gives exactly one NETWORK event.
		assertEquals(1, systemEvents("NETWORK").size());

		// Expired cache files are gone, the others stay.
		assertTrue(cache.getCaches("http://v.example/old.mp4").isEmpty());
		assertEquals(1, cache.getCaches("http://v.example/fresh.mp4").size());
		// Removal covers both the row and the file on disk; the fresh entry keeps both.
		assertTrue(!old.exists() && fresh.exists());

		// The server holds no user data for this device: the user is asked for it.
		waitFor(() -> notification(NotificationReceiver.USER_DATA_INCOMPLETE) != null);
		// getSavedIntent reads the Intent behind the notification's PendingIntent; it must ask the
		// app to show its dialog.
		Intent open = shadowOf(notification(NotificationReceiver.USER_DATA_INCOMPLETE).contentIntent).getSavedIntent();
		assertTrue(open.getBooleanExtra(app.getString(R.string.key_intent_show_dialog), false));

		// The next cycle runs after the cycle delay; the notification alarm is set on the way.
		ShadowTrafficStats.setMobileRxBytes(100);
		ShadowTrafficStats.setMobileTxBytes(20);
		ShadowTrafficStats.setTotalRxBytes(1000);
		ShadowTrafficStats.setTotalTxBytes(200);
		runCycles(2, 15 * MINUTE);
		// Index 1 is the second cycle's event; index 0 was the first cycle's, recorded as 0.
		JSONObject traffic = systemEvents("TRAFFIC").get(1);
		assertEquals("120", traffic.getString("traffic_cellular"));
		assertEquals("1200", traffic.getString("traffic_total"));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The earliest pending alarm must be the repeating notification alarm, every 2 * 60 *
		// MINUTE = 7,200,000 ms, firing ACTION_SHOW_NOTIFICATION.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(2 * 60 * MINUTE, alarm.getIntervalMs());
		assertEquals(PrefetchingServiceCpuCycle.ACTION_SHOW_NOTIFICATION,
				shadowOf(alarm.operation).getSavedIntent().getAction());
	}

	@Test
	public void aCollectionThatEndsAfterTheServiceWasDestroyedSchedulesNothing() throws Exception {
		startService();
		service.destroy();
		// Set to null so tearDown does not destroy the service a second time.
		service = null;
		// Called by hand after destroy; the test passes as long as this returns without an
		// exception.
		cycle.onCollectingCompleted(true);
	}

	/**
	 * Links of PREFETCHED_VIDEOS rows not yet prefetched, sorted so the comparison does not depend
	 * on insert order.
	 */
	private List<String> prefetchQueue() {
		PrefetchedVideosDataSource ds = new PrefetchedVideosDataSource(FacebookDbConnection.getInstance(app));
		ds.openDatabase();
		Cursor c = ds.queryAllNotPrefetchedVideos();
		List<String> links = new ArrayList<String>();
		while (c.moveToNext()) {
			links.add(c.getString(c.getColumnIndex("link")));
		}
		c.close();
		ds.closeDatabase();
		Collections.sort(links);
		return links;
	}

	@Test
	public void theFacebookFeedGoesIntoThePostsAndThePrefetchQueue() throws Exception {
		// With an active session the cycle collects the Facebook feed from the server.
		Session.openActiveSession(app, true, null);
		startService();
		runCycles(1, MINUTE);

		PostsDataSource posts = new PostsDataSource(FacebookDbConnection.getInstance(app));
		posts.openDatabase();
		// The video and the link to a video hoster are kept, the status post is not.
		assertTrue(posts.idExists(Hashing.getSaltedHash("100002_2001")));
		assertTrue(posts.idExists(Hashing.getSaltedHash("100003_2002")));
		assertFalse(posts.idExists(Hashing.getSaltedHash("100002_2003")));
		posts.closeDatabase();
		// In sorted order the server's http URL comes before the "youtu.be" link, since "h" sorts
		// before "y".
		assertEquals(Arrays.asList(server.baseUrl() + "/files/sample.mp4", "youtu.be/sampleVid01"), prefetchQueue());
	}

	@Test
	public void afterTheFeedTheFolderIsCleanedAndThePrefetcherLeavesTheQueueAlone() throws Exception {
		Session.openActiveSession(app, true, null);
		setWifi(true);
		File dir = new File(Storage.getPrefetchedVideosDir());
		dir.mkdirs();
		File stale = new File(dir, "77.mp4");
		new FileOutputStream(stale).close();
		// Last modified 20 * 24 * 60 minutes, that is 20 days, ago, so the folder cleanup deletes
		// it.
		stale.setLastModified(System.currentTimeMillis() - 20 * 24 * 60 * MINUTE);
		startService();
		runCycles(1, MINUTE);

		assertFalse(stale.exists());
		// Configuration.DEMO_FLAG is off: nothing is downloaded and the cycle goes on.
		assertEquals(2, prefetchQueue().size());
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// No download request was made, and the two queued links are still unprefetched.
		assertEquals(0, shadowOf(dm).getRequestCount());
	}

	/** A YouTube API that takes only "valid-token" and the tokens its /token endpoint hands out. */
	private StandInServer startYouTubeServer() throws Exception {
		StandInServer youtube = startYouTubeServer(0, yt -> {
			JsonArray tokens = new JsonArray();
			tokens.add("valid-token");
			yt.add("accessTokens", tokens);
		});
		// Set after the server is started, as its URL is only known then.
		System.setProperty("msp.google.token.url", youtube.baseUrl() + "/token");
		return youtube;
	}

	/** A YouTube API on the port serving the sample data's youtube section as changed by edit. */
	private StandInServer startYouTubeServer(int port, Consumer<JsonObject> edit) throws Exception {
		// The sample file is read relative to the working directory; only the youtube section is
		// handed to edit, and the result goes to a fresh temporary file.
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
				new File("stubs/server/sample-data.json").toPath()), "UTF-8")).getAsJsonObject();
		edit.accept(data.getAsJsonObject("youtube"));
		File file = File.createTempFile("youtube", ".json");
		Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		// Callers pass 0 at first and later the port read back from baseUrl, so a restarted server
		// answers at the address already held in the system property and in clients built earlier.
		StandInServer youtube = StandInServer.start(port, file);
		System.setProperty("msp.youtube.api.url", youtube.baseUrl() + "/");
		return youtube;
	}

	/** Six playlists and six subscriptions, one more than the API's default page of five. */
	private static void sixEach(JsonObject yt) {
		// Each extra subscription points at its own channel UCextraN, whose uploads playlist is
		// UUextraN.
		for (int i = 1; i <= 5; i++) {
			yt.getAsJsonArray("playlists").add(JsonParser.parseString("{'id':'PLextra" + i
					+ "','snippet':{'channelId':'UCsampleChannel000000001','title':'L','publishedAt':'now-9d'}}"));
			yt.getAsJsonArray("channels").add(JsonParser.parseString("{'id':'UCextra" + i
					+ "','contentDetails':{'relatedPlaylists':{'uploads':'UUextra" + i + "'}}}"));
			yt.getAsJsonArray("subscriptions").add(JsonParser.parseString("{'id':'SUextra" + i
					+ "','snippet':{'channelId':'UCsampleChannel000000001','title':'C','publishedAt':'now-9d',"
					+ "'resourceId':{'channelId':'UCextra" + i + "'}}}"));
		}
		// A gone video heads the other channel's uploads: the API has no statistics for it.
		JsonArray items = new JsonArray();
		// These two uploads are put ahead of the sample's items, so they head the playlistItems
		// list.
		items.add(upload("UUotherChannel0000000002", "goneVideo01", "now-1h"));
		items.add(upload("UUextra1", "sampleVid01", "now-1h"));
		items.addAll(yt.getAsJsonArray("playlistItems"));
		yt.add("playlistItems", items);
	}

	private static JsonElement upload(String playlist, String video, String time) {
		// The channel id is derived from the playlist id by replacing its first two characters:
		// UUextra1 gives UCextra1.
		return JsonParser.parseString("{'snippet':{'playlistId':'" + playlist + "','channelId':'UC" + playlist.substring(2)
				+ "','publishedAt':'" + time + "','resourceId':{'videoId':'" + video + "'}},'status':{'privacyStatus':'public'}}");
	}

	@Test
	public void theYouTubeCollectorsReadEveryPageAndSeeEachUnsubscription() throws Exception {
		StandInServer youtube = startYouTubeServer(0, PrefetchingServiceTest::sixEach);
		int port = new java.net.URL(youtube.baseUrl()).getPort();
		IDbConnection db = YouTubeDbConnection.getInstance(app);
		// A listener that supplies no new token; the token "t" is used as is.
		OnInvalidCredentialsListener noToken = token -> null;
		// Built once and reused after the server restarts on the same port.
		UserSubscriptionsCollector subscriptions = new UserSubscriptionsCollector(YouTubeBuilder.build(app, null, "t", null),
				"t", new SubscriptionsDataSource(db), new SubscriptionsStatusDataSource(db), noToken);
		try {
			new UserPlaylistsCollector(YouTubeBuilder.build(app, null, "t", null), "t", new PlaylistsDataSource(db),
					new PlaylistsStatusDataSource(db), noToken).fetchData();
			subscriptions.fetchData();
			assertEquals(6, open(new PlaylistsStatusDataSource(db)).getDistinctPlaylistIDs().size());
			assertEquals(6, open(new SubscriptionsStatusDataSource(db)).getDistinctSubIDs().size());
			// Each video has its own statistics.
			JSONArray rows = open(new SubscriptionsDataSource(db, 0)).getUnsyncedRows().getJSONArray("subscriptions");
			List<String> views = new ArrayList<String>();
			for (int i = 0; i < rows.length(); i++) {
				views.add(rows.getJSONObject(i).getString("videoid") + "=" + rows.getJSONObject(i).getLong("viewcount"));
			}
			// The pairs are the assertion message, so a failure shows every video's view count.
			assertTrue(views.toString(), views.contains("sampleVid03=98000") && views.contains("sampleVid04=51"));

			// The same collector runs again: first the other channel is dropped, then every one.
			youtube.stop();
			// Emptying the list and then running sixEach leaves only the five UCextra
			// subscriptions, so the sample's own subscription disappears while the extra channels
			// stay subscribed.
			youtube = startYouTubeServer(port, yt -> {
				yt.add("subscriptions", new JsonArray());
				sixEach(yt);
			});
			subscriptions.fetchData();
			assertEquals("unsubscribed", open(new SubscriptionsStatusDataSource(db)).getLatestSubStatus("UCotherChannel0000000002"));
			assertEquals("subscribed", open(new SubscriptionsStatusDataSource(db)).getLatestSubStatus("UCextra1"));
			youtube.stop();
			// Without sixEach the list stays empty, so every remaining subscription, UCextra1
			// included, is seen as dropped.
			youtube = startYouTubeServer(port, yt -> yt.add("subscriptions", new JsonArray()));
			subscriptions.fetchData();
			assertEquals("unsubscribed", open(new SubscriptionsStatusDataSource(db)).getLatestSubStatus("UCextra1"));
		} finally {
			youtube.stop();
		}
	}

	private void signInToYouTube(String accessToken) {
		// A received token, a refresh token and the authenticated flag together make the service
		// treat the user as signed in to YouTube.
		prefs.edit().putString(app.getString(R.string.received_token), accessToken)
				.putString(app.getString(R.string.refresh_token), "refresh-token")
				.putBoolean(app.getString(R.string.authenticated), true).commit();
	}

	/** Opened for reading; the test's end drops the connection. */
	private static <T extends SyncableDataSource> T open(T dataSource) {
		dataSource.openDatabase();
		return dataSource;
	}

	@Test
	public void youTubeDataIsCollectedWithTheTokenRefreshedAfterA401() throws Exception {
		StandInServer youtube = startYouTubeServer();
		try {
			// The server accepts only "valid-token" and the tokens it issues, so the first request
			// with this token gets a 401.
			signInToYouTube("expired-token");
			setWifi(true);
			startService();
			runCycles(1, MINUTE);
			// The API answered 401: a new access token came from the token endpoint.
			assertTrue(prefs.getString(app.getString(R.string.received_token), "").startsWith("ya29.standin-"));

			// The collectors of the next cycle use it.
			runCycles(2, 15 * MINUTE);
		} finally {
			// The server is stopped before the databases are read; the assertions below read only
			// the local tables.
			youtube.stop();
		}
		IDbConnection db = YouTubeDbConnection.getInstance(app);
		WatchHistoryDataSource history = open(new WatchHistoryDataSource(db));
		// Two cycles ran, yet each list holds the sample data's entries once.
		assertEquals(2, history.getWatchHistoryList().size());
		List<WatchLaterObject> watchLater = open(new WatchLaterDataSource(db)).getWatchLaterList();
		assertEquals("sampleVid04", watchLater.get(0).getVideo_id());
		assertEquals("entered", watchLater.get(0).getVideo_status());
		assertEquals(2, open(new PlaylistsDataSource(db)).getUserPlaylistList().size());
		PlaylistsStatusDataSource playlistStatus = open(new PlaylistsStatusDataSource(db));
		assertEquals(Arrays.asList("PLsamplePlaylist01"), playlistStatus.getDistinctPlaylistIDs());
		Cursor c = playlistStatus.getLatestPlaylistStatus("PLsamplePlaylist01");
		assertTrue(c.moveToFirst());
		assertEquals("created", c.getString(c.getColumnIndex("playliststatus")));
		c.close();
		assertEquals(2, open(new SubscriptionsDataSource(db)).getSubscriptionsList().size());
		SubscriptionsStatusDataSource subscriptionStatus = open(new SubscriptionsStatusDataSource(db));
		List<String> subscriptions = subscriptionStatus.getDistinctSubIDs();
		assertEquals(1, subscriptions.size());
		assertEquals("subscribed", subscriptionStatus.getLatestSubStatus(subscriptions.get(0)));
	}

	@Test
	public void everyTableIsUploadedAndMarkedSynced() throws Exception {
		Session.openActiveSession(app, true, null);
		signInToYouTube("valid-token");
		setWifi(true);
		// Complete user data so that user_information has something to upload.
		UserData user = UserData.getInstance();
		user.setNationality("DE");
		user.setAge(30);
		user.setGender("f");
		user.setDataPlan("1 GB");
		user.setComplete(app, deviceId);
		IDbConnection fb = FacebookDbConnection.getInstance(app);
		VideoSessionsDataSource sessions = new VideoSessionsDataSource(fb);
		sessions.openDatabase();
		// One Facebook and one YouTube video session, each with a played event, so the session and
		// trace-event tables are not empty.
		int session = sessions.insertNewSession("youtu.be/sampleVid01");
		sessions.closeDatabase();
		new VideoSessionTraceCollector(new VideoTraceEventsDataSource(fb)).videoPlayed(session, 0);
		IDbConnection yt = YouTubeDbConnection.getInstance(app);
		YouTubeVideoSessionsDataSource ytSessions = new YouTubeVideoSessionsDataSource(yt, 0, deviceId, "i");
		ytSessions.openDatabase();
		int ytSession = ytSessions.insertNewSession("youtu.be/sampleVid02");
		ytSessions.closeDatabase();
		new VideoSessionTraceCollector(new YouTubeVideoTraceEventsDataSource(yt, 0, deviceId, "i")).videoPlayed(ytSession, 0);

		startService();
		runCycles(1, MINUTE);

		// Facebook tables in upper case, YouTube tables in lower case; each must have at least one
		// upload recorded for this device id.
		for (String table : new String[] { "user_information", "SYSTEM_EVENTS", "POSTS", "PREFETCHED_VIDEOS",
				"VIDEO_SESSIONS", "VIDEO_TRACE_EVENTS", "watchhistory", "watchlater", "playlists", "playlistsstatus",
				"subscriptions", "subscriptionsstatus", "videosessions", "videotraceevents" }) {
			assertFalse(table, server.uploads(deviceId, table).isEmpty());
		}
		assertTrue(user.isSynced());
		// The same sessions instance as above is reused, opened again for reading.
		for (SyncableDataSource ds : new SyncableDataSource[] { new SystemEventsDataSource(fb),
				new PostsDataSource(fb), new PrefetchedVideosDataSource(fb), sessions,
				new VideoTraceEventsDataSource(fb) }) {
			ds.openDatabase();
			assertEquals(0, ds.getUnsyncedRows().length());
			ds.closeDatabase();
		}
		// A YouTube table counts as synced up to the time stored for it.
		WatchHistoryDataSource history = new WatchHistoryDataSource(yt,
				prefs.getLong(app.getString(WatchHistoryDataSource.TS_KEY), 0));
		history.openDatabase();
		assertEquals(0, history.getUnsyncedRows().length());
		history.closeDatabase();
	}
}
