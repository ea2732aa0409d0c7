/*
 * Reacts to a broadcast with the show-notification action from PrefetchingServiceCpuCycle and
 * reminds the user to log in. It skips the reminder if notifications are disabled in settings or
 * if a stored next-allowed time has not yet passed. Login state comes from the Facebook session,
 * obtained through SessionRetriever, and from a YouTube refresh token kept in the default shared
 * preferences. Posting a reminder saves a new next-allowed time in those preferences, which later
 * broadcasts check. The public static sendNotification builds the notification that opens
 * TosActivity and uses the caller's id.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.facebook.Session;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.TosActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class NotificationReceiver extends BroadcastReceiver {
	/**
	 * Id for the login reminder; posting again with the same id replaces the earlier reminder
	 * instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = 4739;
	/**
	 * Public id that sendNotification treats specially by adding a show-dialog extra to the launch
	 * intent.
	 */
	public static final int USER_DATA_INCOMPLETE = 5832;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action check runs first, so unrelated broadcasts never read preferences; all three
		// conditions must hold.
		if(isNotificationIntent(intent) && notificationsEnabledInSettings(context) && !notifiedWithinLastTwoDays(context)) {
			String notificationMessage = null;

			// Neither login gives the general no-contribution text, and Facebook alone gives the
			// login-missing text filled with "YouTube". Every other combination leaves the message
			// null, and showNotification then does nothing.
			if(!isLoggedInToFacebook(context) && !isLoggedInToYouTube(context))
				notificationMessage = context.getString(R.string.no_contribution_notification);
			else if(isLoggedInToFacebook(context) && !isLoggedInToYouTube(context))
				notificationMessage = String.format(context.getString(R.string.login_missing_notification), "YouTube");

			showNotification(context, notificationMessage);
		}
	}

	private void showNotification(Context context, String notificationMessage) {
		if(notificationMessage != null) {
			notificationMessage += context.getString(R.string.you_can_disable_notification);

			saveCurrentNotificationDate(context);

			sendNotification(context, context.getString(R.string.missing_login), notificationMessage, NOTIFICATION_ID);
		}
	}

	/**
	 * Stores a time at 10:00:00.000 local time two calendar days ahead, not exactly 48 hours from
	 * now. Example: a call at 23:30 on day N stores 10:00 on day N+2, about 34.5 hours later.
	 */
	private void saveCurrentNotificationDate(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 10);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_YEAR, 2);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		long millisNotifiedDate = calendar.getTimeInMillis();
		preferences.edit().putLong(context.getString(R.string.notified_date_key), millisNotifiedDate).commit();
	}

	/**
	 * Returns true while the stored time is still in the future, which blocks new reminders. A
	 * missing key reads as 0 and counts as never notified.
	 */
	private boolean notifiedWithinLastTwoDays(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		long millisNotifiedDate = preferences.getLong(context.getString(R.string.notified_date_key), 0);

		if(millisNotifiedDate > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(millisNotifiedDate);

			Calendar notificationCal = Calendar.getInstance();
			// A positive diff means the wait has not ended; the minute and hour strings feed only
			// the log line. Example: 90 minutes remaining gives diff 5400000, hours "1" and
			// minutes "90".
			long diff = calendar.getTimeInMillis() - notificationCal.getTimeInMillis();
			String minutes = String.valueOf((int) (diff / 60 / 1000));
			String hours = String.valueOf((int) (diff / 60 / 60 / 1000));
			
			if(diff > 0)
				Logger.log(NotificationReceiver.class.getName(), LogLevel.INFO, "notification possible in " + hours + " hours => " + minutes + " minutes");
			
			// A result of 1 means the stored time is later than now.
			return calendar.compareTo(notificationCal) == 1 ? true : false;
		} else {
			return false;
		}
	}

	private boolean notificationsEnabledInSettings(Context context) {
		String notificationDisabledKey = context.getString(R.string.settings_notification_disabled_key);
		// The preference stores a disabled flag, so it is negated; an absent key means
		// notifications are enabled.
		return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(notificationDisabledKey, false);
	}

	private boolean isNotificationIntent(Intent intent) {
		return intent.getAction() != null && intent.getAction().equals(PrefetchingServiceCpuCycle.ACTION_SHOW_NOTIFICATION);
	}

	private boolean isLoggedInToFacebook(Context context) {
		Session session = new SessionRetriever().getActiveSession(context);
		return session != null && session.isOpened();
	}

	private boolean isLoggedInToYouTube(Context context) {
		String key = context.getString(R.string.refresh_token);
		// Both a missing token (null) and an empty string count as not logged in.
		String refreshToken = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
		return refreshToken != null && !refreshToken.equals("");
	}

	public static void sendNotification(Context context, String ticker, String text, int id){
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context);

		Intent intent = new Intent(context, TosActivity.class);
		// CLEAR_TOP brings back an existing TosActivity in the task and closes the activities
		// above it, instead of stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if(id == USER_DATA_INCOMPLETE)
			intent.putExtra(context.getString(R.string.key_intent_show_dialog), true);

		// The notification id is the request code, so each notification keeps its own extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);	
		notification.setContentIntent(pendingIntent);
		
		notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),	R.drawable.ic_launcher));
		notification.setSmallIcon(R.drawable.ic_launcher);
		notification.setTicker(ticker); notification.setContentTitle(ticker); notification.setAutoCancel(true);
		notification.setWhen(0); notification.setContentText(text); notification.setStyle(new NotificationCompat.BigTextStyle().bigText(text)); 
		notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification.build());
	}
}
