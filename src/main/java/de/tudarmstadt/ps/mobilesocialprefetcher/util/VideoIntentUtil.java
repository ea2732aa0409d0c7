package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;

import java.util.HashMap;

public class VideoIntentUtil {
/**
	 * If SSID contains cellular, then it is an emulated network, used for Demo purposes.
	 * 
	 * @param context
	 * @return true if the SSID name contains the word cellular, else false
	 */
	public static boolean wifiSsidContainsWordCellular(Context context) {
		// Lowercasing makes the match case-insensitive. A null SSID gives false.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String ssid = wifiInfo.getSSID();
		return ssid != null && ssid.toLowerCase().contains("cellular");
	}

	/**
	 * The package limits which player may handle the intent. The URI is sent both as data, typed
	 * "video/mp4", and as an extra. sn tags the source network.
	 */
	public static Intent createPlayVideoIntent(String videoPlayerPkg,
			HashMap<String, String> map, int sn) {
		Intent playerIntent = new Intent();
		playerIntent.setAction(Intent.ACTION_VIEW);
		playerIntent.setPackage(videoPlayerPkg);
		playerIntent.setDataAndType(Uri.parse(map.get(Constants.URI)), "video/mp4");
		playerIntent.putExtra(Constants.URI, map.get(Constants.URI));
		playerIntent.putExtra(Constants.BASE_URL, map.get(Constants.BASE_URL));
		playerIntent.putExtra(Constants.TITLE, map.get(Constants.TITLE));
		playerIntent.putExtra(Constants.VIDEO_FROM_SN_KEY, sn);
		return playerIntent;
	}

	public static Intent createPlayVideoIntent(Context ctx,
			HashMap<String, String> map, int sn) {
		// Defaults to this app's own player.
		String videoPlayerPkg = Configuration.SOCIAL_MONITOR_PACKAGE_NAME;
		// In demo mode, an SSID containing "cellular" selects the demo player
		if (Configuration.DEMO_FLAG) {
			if (VideoIntentUtil.wifiSsidContainsWordCellular(ctx)) {
				videoPlayerPkg = Configuration.IMDEA_PACKAGE_NAME;
			}
		}
		return createPlayVideoIntent(videoPlayerPkg, map, sn);
	}
}
