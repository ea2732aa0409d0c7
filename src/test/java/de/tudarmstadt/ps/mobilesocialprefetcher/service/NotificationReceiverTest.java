/*
 * Drives NotificationReceiver by broadcasting the action the repeating alarm sends, then reads
 * notification 4739 from Robolectric's shadow NotificationManager. What is shown depends on three
 * inputs: the disable setting, whether a Facebook Session is active, and whether a YouTube refresh
 * token is stored in the default SharedPreferences. setUp and tearDown both clear the active
 * Session, so one test's login does not leak into the next.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.Session;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The notification alarm's broadcast, received by NotificationReceiver through its manifest entry.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

	private Application app;
	private SharedPreferences prefs;
	private NotificationManager notificationManager;

	@Before
	public void setUp() {
		Session.setActiveSession(null);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		Session.setActiveSession(null);
	}

	/** What the repeating alarm sends. */
	private void alarm() {
		app.sendBroadcast(new Intent(PrefetchingServiceCpuCycle.ACTION_SHOW_NOTIFICATION));
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// notification can be read.
		shadowOf(getMainLooper()).idle();
	}

	private String shownText() {
		// Null means nothing was posted under this id; otherwise the shown message is taken from
		// EXTRA_TEXT.
		Notification n = shadowOf(notificationManager).getNotification(4739);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private void setNotificationsDisabled(boolean disabled) {
		// commit writes synchronously, so the receiver sees the new value on the very next alarm.
		prefs.edit().putBoolean(app.getString(R.string.settings_notification_disabled_key), disabled).commit();
	}

	@Test
	public void withoutAnyLoginTheUserIsAskedToContributeUnlessTheSettingTurnsItOff() {
		setNotificationsDisabled(true);
		alarm();
		assertNull(shownText());

		setNotificationsDisabled(false);
		alarm();
		// The expected text is the request message followed directly by the disable hint, with no
		// separator.
		assertEquals(app.getString(R.string.no_contribution_notification)
				+ app.getString(R.string.you_can_disable_notification), shownText());

		// Not again within the next two days.
		notificationManager.cancelAll();
		// cancelAll cleared the shadow's record, so null now means the receiver did not post
		// again, not that an older notification was found.
		alarm();
		assertNull(shownText());
	}

	@Test
	public void signedInToFacebookOnlyTheYouTubeLoginIsMissing() {
		// Opening a session with a null callback gives the receiver an active Facebook login, so
		// only YouTube is named in the missing-login message.
		Session.openActiveSession(app, true, null);
		alarm();
		assertEquals(String.format(app.getString(R.string.login_missing_notification), "YouTube")
				+ app.getString(R.string.you_can_disable_notification), shownText());
	}

	@Test
	public void signedInToBothNothingIsShown() {
		Session.openActiveSession(app, true, null);
		// A stored refresh token is what marks the YouTube login here; with both logins present
		// the receiver posts nothing.
		prefs.edit().putString(app.getString(R.string.refresh_token), "refresh-token").commit();
		alarm();
		assertNull(shownText());
	}
}
