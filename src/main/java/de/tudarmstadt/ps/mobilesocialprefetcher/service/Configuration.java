/*
 * Holds constants shared across the service package: package names, timing intervals, storage and
 * disk limits, feature switches and the endpoints of the YOUTUBE_DL web services. The endpoint
 * URLs are read once, when the class is initialised, from JVM system properties, and fall back to
 * built-in defaults when a property is unset.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service;

public class Configuration {

	public static final String SOCIAL_MONITOR_PACKAGE_NAME = "de.tudarmstadt.ps.mobilesocialprefetcher";
	public static final int UPLOAD_TIME_NO_WIFI = 3;
	public static final String TUTORIAL_PDF_FILENAME = "tutorial.pdf";
	/**
	 * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
	 */
	public static final int SERVICE_INTERVAL = 15 * 60 * 1000;

	public static final Boolean DEMO_FLAG = false;

	public static final String IMDEA_PACKAGE_NAME = "com.imdea.networks.socialprefetcherplayer";
	public static final int SHOW_DIALOG_AFTER_SUSPENSION_IN_DAYS = 3;

	/**
	 * Reads the same three properties, in the same order, as the single-URL constants below, so
	 * both forms resolve to identical values. Each default ends in "?url=", leaving the query
	 * value to be appended.
	 */
	public static final String[] YOUTUBE_DL_WEB_SERVICES = new String[]{
			System.getProperty("msp.youtubedl.url", "http://203.0.113.10:443/?url="),
			System.getProperty("msp.youtubedl.fallback.url", "http://203.0.113.11:8089/?url="),
			System.getProperty("msp.youtubedl.second.fallback.url", "http://203.0.113.12:443/?url=")
	};
	public static final String YOUTUBE_DL_WEB_SERVICE_URL = System.getProperty("msp.youtubedl.url", "http://203.0.113.10:443/?url=");
	public static final String YOUTUBE_DL_WEB_SERVICE_FALLBACK_URL = System.getProperty("msp.youtubedl.fallback.url", "http://203.0.113.11:8089/?url=");
	public static final String YOUTUBE_DL_WEB_SERVICE_SECOND_FALLBACK_URL = System.getProperty("msp.youtubedl.second.fallback.url", "http://203.0.113.12:443/?url=");

	public static final int PREFETCHING_DIR_SIZE_LIMIT_MB = 2000;
	public static final int PREFETCHING_DIR_DAY_LIMIT = 14;
	public static final int FREE_DISK_SPACE_LIMIT_IN_MB = 100;

	public static final boolean LINE_CHART_VISUALIZATION = true;
	public static final boolean PIE_CHART_VISUALIZATION = true;
	public static final boolean LOGCAT_LOGGING_ENABLED = true;
	public static final boolean FACEBOOK_BROWSER = true;
	public static final int DEVICE_VISIBLE_AFTER_DAYS = 7;
}
