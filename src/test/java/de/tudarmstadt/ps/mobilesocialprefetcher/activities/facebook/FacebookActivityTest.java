/*
 * Exercises FacebookActivity: the socialprefetcher bridge of its WebView, back navigation, page
 * alerts, the options menu, video clicks that open the player, and prefetch start and stop through
 * the activity's Prefetcher. setUp applies StandInServer's address settings, resets the database
 * connection and opens an active Facebook session, all before building the activity, so the
 * activity sees them when it is created. Tests call the bridge by reflection through callBridge,
 * and the prefetch test reads private fields to watch jobs run and end.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;

import com.facebook.Session;
import com.norlania.intellicache.prefetcher.Prefetcher;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.webview.FacebookWebView;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.refurbishing.ReinitiatorTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * The in-app Facebook browser with the stand-in Graph server behind the SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookActivityTest {

	private StandInServer server;
	private ActivityController<FacebookActivity> controller;
	private FacebookActivity activity;
	private FacebookWebView webView;
	private ShadowWebView shadowWebView;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.shared();
		// other tests point the address settings at their own servers
		server.useAsSettings();
		// Reset before the activity opens its database, so it does not reuse a connection from an
		// earlier test.
		ReinitiatorTest.resetDbConnection();
		// Clears any session left by an earlier test before opening a new one.
		Session.setActiveSession(null);
		Session.openActiveSession(RuntimeEnvironment.getApplication(), true, null);
		controller = Robolectric.buildActivity(FacebookActivity.class).setup();
		activity = controller.get();
		webView = (FacebookWebView) activity.findViewById(R.id.webView);
		shadowWebView = shadowOf(webView);
	}

	/** Calls a method of the page's window.socialprefetcher bridge, as the page script does. */
	private Object callBridge(String name, String... args) throws Exception {
		// The object the activity registered on the WebView under the name socialprefetcher.
		Object bridge = shadowWebView.getJavascriptInterface("socialprefetcher");
		Class<?>[] types = new Class<?>[args.length];
		// Every bridge method called here takes only strings, so all parameter types are String; a
		// method with another signature throws NoSuchMethodException.
		java.util.Arrays.fill(types, String.class);
		Method method = bridge.getClass().getMethod(name, types);
		// setAccessible lets the call go through even when the bridge's class is not public, which
		// getMethod alone does not allow.
		method.setAccessible(true);
		// The cast to Object[] spreads the strings as separate arguments instead of passing the
		// array as one argument.
		return method.invoke(bridge, (Object[]) args);
	}

	@Test
	public void showsThePageWithTheScriptAndBackWalksTheHistory() {
		assertEquals("https://m.facebook.com", shadowWebView.getLastLoadedUrl());
		// After the load the activity injects its script, which becomes the last loaded URL.
		shadowWebView.getWebViewClient().onPageFinished(webView, "https://m.facebook.com");
		String script = shadowWebView.getLastLoadedUrl();
		assertTrue(script.startsWith("javascript:"));
		assertTrue(script, script.contains("window.socialprefetcher"));

		// Two history entries let the WebView go back once. The first back press goes back instead
		// of leaving; the second finds no earlier page and finishes the activity.
		shadowWebView.pushEntryToHistory("https://m.facebook.com");
		shadowWebView.pushEntryToHistory("https://m.facebook.com/story");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	/** A page's alert shows as a toast and is confirmed, so the page's script goes on. */
	@Test
	public void pageAlertIsShownAndConfirmed() {
		final boolean[] confirmed = {false};
		// The receiver records whether the alert handler confirmed the result.
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult done) {
				confirmed[0] = done.getResult();
			}
		});
		// onJsAlert returning true means the client handled the alert itself.
		assertTrue(shadowWebView.getWebChromeClient().onJsAlert(webView, "https://m.facebook.com", "Saved", result));
		// The toast is posted to the main looper, so it appears only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(confirmed[0]);
	}

	@Test
	public void menuRefreshesAndSharesThePage() {
		shadowOf(activity).clickMenuItem(R.id.menuRefresh);
		assertEquals(1, shadowWebView.getReloadInvocations());

		shadowOf(activity).clickMenuItem(R.id.menuShare);
		// The share goes through a chooser, and the SEND intent is wrapped in the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(webView.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void videoClickResolvesTheLinkAndOpensThePlayer() throws Exception {
		// Passes a video id and its page link, as the page script does when a video is tapped.
		callBridge("onInternalHosterVideoPlay", "3001", "https://www.facebook.com/100002/videos/3001/");
		// The player is started from a posted task, so the main looper must run first.
		shadowOf(Looper.getMainLooper()).idle();

		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The player gets the direct file link that the server resolved, together with the title
		// "A cat video".
		assertEquals(Uri.parse(server.baseUrl() + "/files/sample.mp4"), play.getData());
		assertEquals("A cat video", play.getStringExtra("title"));
		assertEquals("de.tudarmstadt.ps.mobilesocialprefetcher.activities.VideoPlayerActivity",
				activity.getPackageManager().resolveActivity(play, 0).activityInfo.name);
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField searches only the object's own class, so fields declared in a
		// superclass are not found.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static void waitWhileRunning(Prefetcher prefetcher, String link) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Polls every 20 ms for up to 30 s; the assertion after the loop fails if the job is still
		// running at the deadline.
		while (prefetcher.isPreloadJobRunning(link) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse(prefetcher.isPreloadJobRunning(link));
	}

	private String servedVideo(String name) throws Exception {
		// 300 KiB of bytes from a Random seeded with 1, so each run writes the same content.
		byte[] bytes = new byte[300 * 1024];
		new java.util.Random(1).nextBytes(bytes);
		java.nio.file.Files.write(new java.io.File(server.filesDir(), name).toPath(), bytes);
		return server.baseUrl() + "/files/" + name;
	}

	@Test
	public void prefetchStartAndStopGoThroughThePrefetcher() throws Exception {
		Prefetcher prefetcher = (Prefetcher) field(activity, "prefetcher");

		String link = servedVideo("prefetch-start.mp4");
		callBridge("onStartPrefetchIntHosterVideo", "3002", link);
		// The job is already reported as running when the bridge call returns.
		assertTrue(prefetcher.isPreloadJobRunning(link));
		waitWhileRunning(prefetcher, link);
		assertTrue(prefetcher.isAlreadyPrefetched(link));
		// a prefetched video is not loaded again
		callBridge("onStartPrefetchIntHosterVideo", "3002", link);
		assertFalse(prefetcher.isPreloadJobRunning(link));

		String stopped = servedVideo("prefetch-stop.mp4");
		callBridge("onStartPrefetchExtHosterVideo", stopped);
		// The loader task for the link, looked up by the link in the prefetcher's private tasks
		// map.
		Object loader = ((java.util.Map<?, ?>) field(prefetcher, "tasks")).get(stopped);
		long end = System.currentTimeMillis() + 5000;
		// Spins for up to 5 s until the loader's isRunning flag is set, so the stop below reaches
		// a task that has started.
		while (!(Boolean) field(loader, "isRunning") && System.currentTimeMillis() < end) {
			Thread.sleep(1);
		}
		// stopped while the link is still being resolved
		callBridge("onStopPrefetchExtHosterVideo", stopped);
		waitWhileRunning(prefetcher, stopped);
		// Stopped before it finished, the link is not recorded as prefetched.
		assertFalse(prefetcher.isAlreadyPrefetched(stopped));
	}
}
