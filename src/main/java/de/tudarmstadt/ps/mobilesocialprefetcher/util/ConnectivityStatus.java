/*
 * Reports the device's active connection as a text label. getStatus asks ConnectivityManager for
 * the active network; when there is none, or it is neither connected nor connecting, the label is
 * NO_NETWORK_CONNECTED. Otherwise the network type picks a fixed label, and plain mobile data is
 * refined through TelephonyManager's radio type into 2G, 3G, 4G or a generic mobile label.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectivityStatus {

	public static String getStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		String tech = null;
		// A network that is still connecting already counts as active here.
		if (hasActiveNetwork(network)) {
			switch (network.getType()) {
			case ConnectivityManager.TYPE_ETHERNET:
				tech = "ETHERNET_CONNECTED";
				break;
			case ConnectivityManager.TYPE_WIFI:
				tech = "WIFI_CONNECTED";
				break;
			case ConnectivityManager.TYPE_MOBILE:
				// Only TYPE_MOBILE is refined by radio generation; the other mobile subtypes (DUN,
				// HIPRI, MMS, SUPL) get their own fixed labels below.
				tech = getNetworkClass(context);
				break;
			case ConnectivityManager.TYPE_WIMAX:
				tech = "WIMAX_MOBILE_CONNECTED";
				break;
			case ConnectivityManager.TYPE_BLUETOOTH:
				tech = "BLUETOOTH_CONNECTED";
				break;
			case ConnectivityManager.TYPE_DUMMY:
				tech = "DUMMY_DATA_CONNECTED";
				break;
			case ConnectivityManager.TYPE_MOBILE_DUN:
				tech = "DUN_MOBILE_CONNECTED";
				break;
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				tech = "HIPRI_MOBILE_CONNECTED";
				break;
			case ConnectivityManager.TYPE_MOBILE_MMS:
				tech = "MMS_MOBILE_CONNECTED";
				break;
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				tech = "SUPL_MOBILE_CONNECTED";
				break;
			default:
				// Any type not listed above falls back to a generic connected label rather than
				// null.
				tech = "OTHER_NETWORK_CONNECTED";
				break;
			}
		} else {
			tech = "NO_NETWORK_CONNECTED";
		}
		return tech;
	}

	/**
	 * The null check matters because getActiveNetworkInfo returns null when there is no default
	 * network.
	 */
	private static boolean hasActiveNetwork(final NetworkInfo activeNetwork) {
		return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	}

	private static String getNetworkClass(Context context) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The radio type is read from the telephony service; for example, LTE gives 4G_CONNECTED
		// and HSPAP gives 3G_CONNECTED.
		int networkType = mTelephonyManager.getNetworkType();
		String tech = null;
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			tech = "2G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			tech = "2G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			tech = "2G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			tech = "3G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			tech = "3G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			tech = "2G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			tech = "3G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			tech = "3G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			tech = "3G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			tech = "3G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			tech = "3G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			tech = "3G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			tech = "3G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			tech = "2G_CONNECTED";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			tech = "4G_CONNECTED";
			break;
		default:
			// Unlisted or unknown radio types still report a mobile connection, just without a
			// generation.
			tech = "MOBILE_CONNECTED";
			break;
		}

		return tech;
	}

}
