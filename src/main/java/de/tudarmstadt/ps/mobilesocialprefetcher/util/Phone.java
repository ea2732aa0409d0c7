/*
 * Derives one device identifier for server requests from a local id. The telephony device id is
 * tried first, and the Android id serves when that gives nothing. Whichever id is found is passed
 * to Hashing, so the raw value never leaves this method.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

/**
 * Identifies the device towards the server without sending its real id.
 */
public class Phone {

	/**
	 * Returns the salted hash of the telephony device id, or of the Android id where the device id
	 * can't be read (no permission, no telephony). The hash is 32 hex digits and the same on every
	 * call.
	 */
	public static String getHashedDeviceId(Context context) {
		String deviceID = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				// getDeviceId can return null, for example on a device without telephony. The
				// catch covers a missing permission, and both cases fall through to the Android
				// id.
				deviceID = telephonyManager.getDeviceId();
			}
		} catch (SecurityException e) {
			Logger.log(Phone.class.getName(), LogLevel.WARNING, e.toString());
		}
		if (deviceID == null) {
			deviceID = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return Hashing.getSaltedHash(deviceID);
	}
}
