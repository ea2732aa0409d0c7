/*
 * Answers whether the device currently has a usable network, going only by the active network.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityHelper {

	/**
	 * True when there is an active network that is connected or connecting.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, and that case gives
		// false.
		return network != null && network.isConnectedOrConnecting();
	}
}
