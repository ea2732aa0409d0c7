/*
 * Converts between epoch milliseconds and display text for the tables.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeUtil {

	public static long getTimestamp() {
		// getTimeInMillis returns epoch time, so the GMT zone does not change the number returned.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long timestamp = calendar.getTimeInMillis();
		return timestamp;
	}

	public static String getDateTime(long timestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);

		// Formats in the device's default time zone as day/month/two-digit year, a bar, then
		// 24-hour time.
		DateFormat sdf = new SimpleDateFormat("dd/MM/yy|HH:mm:ss");
		String datetime = sdf.format(cal.getTime());
		return datetime;
	}

}
