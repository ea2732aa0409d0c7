/*
 * Holds a video count for one calendar day, keyed by a dd-MM-yyyy date string, and orders,
 * compares and hashes instances by that date alone. The millisecond constructor renders a
 * timestamp to that string, and getDateWithoutYear and compareTo parse it back, so every date must
 * keep this pattern.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook;

import android.support.annotation.NonNull;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class VideoStatistic implements Comparable<VideoStatistic>
{
    /**
     * Kept as text in dd-MM-yyyy form and parsed again on each comparison.
     */
    private String date;

    public VideoStatistic(String date, int numberOfVideos)
    {
        this.date = date;
        this.numberOfVideos = numberOfVideos;
    }

    public VideoStatistic(long date, int numberOfVideos)
    {
        this(timestampInMillisToDateStr(date, "dd-MM-yyyy"), numberOfVideos);
    }

    public static String timestampInMillisToDateStr(long timestamp, String format)
    {
        // Formatting in UTC makes the resulting day independent of the device time zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(cal.getTimeZone());
        return formatter.format(cal.getTime());
    }

    private int numberOfVideos;

    public String getDate()
    {
        return date;
    }

    public String getDateWithoutYear()
    {
        DateFormat dfo = new SimpleDateFormat("dd-MM-yyyy");
        String dateResult = "";
        try
        {
            // A string not matching dd-MM-yyyy is logged and yields an empty result.
            Date dt = dfo.parse(date);
            dfo = new SimpleDateFormat("dd-MM");
            dateResult = dfo.format(dt);
        } catch (ParseException e)
        {
            Logger.log(VideoStatistic.class.getName(), LogLevel.ERROR, e.toString());
        }

        return dateResult;
    }

    public int getNumberOfVideos()
    {
        return numberOfVideos;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof VideoStatistic)
        {
            VideoStatistic other = ((VideoStatistic) o);
            // Equality follows compareTo, so the video count plays no part.
            if (this.compareTo(other) == 0)
                return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return this.date.hashCode();
    }

    @NonNull
    @Override
    public int compareTo(VideoStatistic vs1)
    {

        DateFormat dfo = new SimpleDateFormat("dd-MM-yyyy");
        int result = 0;
        try
        {
            Date d1 = dfo.parse(vs1.getDate());
            Date d2 = dfo.parse(this.getDate());
            // Comparing this date against the other's gives ascending chronological order.
            result = (d2).compareTo(d1);
        } catch (ParseException e)
        {
            // On parse failure the result stays 0, so the two compare as equal.
            Logger.log(VideoStatistic.class.getName(), LogLevel.ERROR, e.toString());
        }

        return result;
    }
}
