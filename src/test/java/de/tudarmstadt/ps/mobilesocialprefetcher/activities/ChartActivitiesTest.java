/*
 * Fills the database with the news feed that the collector fetches from StandInServer. It then
 * opens the line chart and pie chart activities and reads the JSON each one hands to its page
 * through the "visualization" JavaScript interface. collectNewsFeed and waitFor are public and
 * static so other tests can reuse the same seeding and polling. The last test holds AsyncTask work
 * in a list, destroys the activity mid-aggregation, and only then runs the held work to check the
 * late result.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.facebook.Session;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PostsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook.FacebookNewsFeedCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook.callbacks.OnFacebookFeedCollectedListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.refurbishing.ReinitiatorTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * Both charts over the news feed collected from the stand-in Graph server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartActivitiesTest {

	@Before
	public void setUp() throws Exception {
		// This runs before every test, so each test reads freshly collected data.
		collectNewsFeed();
	}

	/** Signs in and collects the news feed from the stand-in Graph server, as the service does. */
	public static void collectNewsFeed() throws Exception {
		// Server settings come first and the database connection is reset next, so the collector
		// below writes through a new connection.
		StandInServer.shared().useAsSettings();
		ReinitiatorTest.resetDbConnection();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Clearing the active session makes openActiveSession build a new one instead of reusing
		// one left by an earlier test.
		Session.setActiveSession(null);
		Session session = Session.openActiveSession(app, true, null);
		IDbConnection db = FacebookDbConnection.getInstance(app);
		// The listener ignores the outcome, so a failed fetch only shows up later as wrong chart
		// contents.
		new FacebookNewsFeedCollector(session, new PostsDataSource(db), new PrefetchedVideosDataSource(db),
				new OnFacebookFeedCollectedListener() {
					@Override
					public void onNewsFeedCompleted(boolean success, int statusCode) {
					}
				}).fetchData();
	}

	/** Runs the main looper until the condition holds; the screens load on background threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to 20 s of wall-clock time, idling the main looper every 20 ms so posted
		// results can run. The final assertTrue makes a timeout fail the test instead of returning
		// silently.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** The data the chart page reads through the web view's JavaScript interface. */
	private static JSONObject chartData(Activity activity) throws Exception {
		final ShadowWebView webView = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The page URL being loaded is the sign that the background load finished and the
				// web view was filled.
				return "file:///android_asset/visualization.html".equals(webView.getLastLoadedUrl());
			}
		});
		Object bridge = webView.getJavascriptInterface("visualization");
		// getData is looked up by reflection because the bridge's type is not known here;
		// setAccessible also allows a bridge class that is not public.
		java.lang.reflect.Method getData = bridge.getClass().getMethod("getData");
		getData.setAccessible(true);
		return new JSONObject((String) getData.invoke(bridge));
	}

	@Test
	public void lineChartShowsCollectedVideosPerDay() throws Exception {
		// There is one entry per day for seven days in "x", "collected" and "watched". The daily
		// collected counts must sum to 2, the number of videos in the collected feed.
		JSONObject data = chartData(Robolectric.buildActivity(VisualizationActivity.class).setup().get());
		JSONArray days = data.getJSONArray("x");
		JSONArray collected = data.getJSONArray("collected");
		assertEquals(7, days.length());
		assertEquals(7, data.getJSONArray("watched").length());
		int sum = 0;
		for (int i = 0; i < collected.length(); i++) {
			sum += collected.getInt(i);
		}
		assertEquals(2, sum);
	}

	@Test
	public void pieChartShowsVideoSourcesByActorName() throws Exception {
		JSONObject data = chartData(Robolectric.buildActivity(VideoSourceDistributionActivity.class).setup().get());
		String records = data.getJSONArray("records").toString();
		// Each record is a [name, count] pair, so matching the JSON text checks both the actor
		// name and its count of 1. On failure, the message shows all records.
		assertTrue(records, records.contains("[\"Sample Friend\",1]"));
		assertTrue(records, records.contains("[\"Sample Page\",1]"));
	}

	/** Closing the pie chart while it aggregates takes its progress dialog along, and the late "no data" result opens nothing. */
	@Test
	public void pieChartClosedWhileAggregatingLeavesNoDialog() throws Exception {
		// Resetting the connection and deleting the database file leave the activity with no data,
		// so aggregation ends in the "no data" result.
		ReinitiatorTest.resetDbConnection();
		RuntimeEnvironment.getApplication().deleteDatabase("social_prefetcher.db");
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks handed to AsyncTask are captured instead of run, so the progress dialog stays up
		// while the activity is torn down.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<VideoSourceDistributionActivity> controller = Robolectric.buildActivity(VideoSourceDistributionActivity.class).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		controller.pause().stop().destroy();
		assertFalse(progress.isShowing());
		// Running the held tasks after destroy delivers the result to a dead activity, and idling
		// the looper runs its main-thread part.
		for (Runnable task : held) {
			task.run();
		}
		ShadowLooper.idleMainLooper();
		// The latest dialog is still the progress dialog, which shows that the late result opened
		// no new one.
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}
}
