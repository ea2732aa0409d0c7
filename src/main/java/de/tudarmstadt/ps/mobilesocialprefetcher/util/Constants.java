/*
 * Holds shared intent keys, source codes and remote endpoints. Each remote URL comes from a system
 * property when one is set and otherwise falls back to a built-in default; the values are fixed
 * once the class is initialised.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.util;

public class Constants {
	public static final String VIDEO_FROM_SN_KEY = "socialNetwork";
	/**
	 * Video source codes: UNKNOWN is -1 and the other two are distinct positive values, passed
	 * under VIDEO_FROM_SN_KEY.
	 */
	public static final int VIDEO_FROM_UNKNOWN = -1;
	public static final int VIDEO_FROM_YOUTUBE = 744;
	public static final int VIDEO_FROM_FACEBOOK = 601;

	public static final String YOUTUBE_VIDEO_ID = "youtubevideoid";

	public static final String FALLBACK_VIDEO_TITLE = "Video";

	public static final String FACEBOOK_REMOTE_DB = System.getProperty("msp.facebook.db.url", "https://203.0.113.10/db-script/index.php");
	public static final String TEST_FACEBOOK_REMOTE_URL = System.getProperty("msp.facebook.test.url", "https://203.0.113.10/db-script/unit_test/unit_test.php");
	public static final String TEST_YOUTUBE_REMOTE_URL = System.getProperty("msp.youtube.test.url", "http://192.168.2.111/youtube_monitor/index.php");
	public static final String YOUTUBE_REMOTE_DB = System.getProperty("msp.youtube.db.url", "https://monitor.example/ytmonitor/script/index.php");

	public static final String INSTALLATION_ID = "installationID";

	// Video Playing Intent's keys
	public static final String URI = "uri";
	public static final String BASE_URL = "baseURL";
	public static final String TITLE = "title";

}
