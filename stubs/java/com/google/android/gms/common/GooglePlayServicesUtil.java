/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth). Play
 * services is not served here, and it is a sign-in service, so this plain stand-in takes its
 * place. It holds only the members the project and google-api-client-android call.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Play services helpers.
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * A plain dialog telling the error code. Nothing can be repaired here, so it only has an OK
	 * button.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// Always gives a dialog, even for code 0, where Play services gives null, and the dialog
		// has no install or update button.
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
