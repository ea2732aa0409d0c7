/*
 * Two ways to read the current time: a formatted local date-time string and raw epoch
 * milliseconds.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Time {

	/**
	 * Current local date and time as "yyyy-MM-dd HH:mm:ss", the form SQLite's date() and
	 * strftime() read in the tables' TEXT time columns.
	 */
	public static String getCurrentDateTime() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		// Locale.US keeps the digits ASCII whatever the device language is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return sdf.format(new Date());
	}

	/**
	 * Current time in milliseconds since the epoch.
	 */
	public static long currentTime() {
		return System.currentTimeMillis();
	}
}
