/*
 * Turns a page URL into a direct video stream link. isDailyMotionUrl screens the URL, getVideoId
 * pulls the id out with a regex, and extract fetches the embed page for that id and searches its
 * text for the stream key of the chosen quality. Failures end as an empty string rather than an
 * exception, so callers test for "".
 */
package com.norlania.intellicache.convert;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DailyMotion {

    public static boolean isDailyMotionUrl(String url) {
        // A plain substring test, so any URL containing either text matches, whatever its host.
        return url.contains("dailymotion") || url.contains("dai.ly");
    }

    public static String getVideoId(String url) {
        String videoId = "";
        String regExp = "((http|https)://)?(www\\.)?(?:dailymotion\\.com(?:/video|/hub|/swf/video)|dai\\.ly)/([0-9a-z]+)(?:[\\-_0-9a-zA-Z]+#video=([a-z0-9]+))?";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(url);
        if (m.find() && m.group(4) != null && m.group(4).length() > 0) {
            videoId = m.group(4);
        }
        return videoId;
    }

    private static String extract(URL url, DailyMotion.quality q)
    {
        String ret = "";

        String httpResp = "";
        try
        {
            // Any fetch error is logged and leaves httpResp empty, so the match below finds
            // nothing and "" is returned.
            httpResp = getHttpContent(url);
        }
        catch (MalformedURLException e)
        {
            Log.e(DailyMotion.class.getName(), e.toString());
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(DailyMotion.class.getName(), e.toString());
        }
        catch (IOException e)
        {
            Log.e(DailyMotion.class.getName(), e.toString());
        }

        // For standard the pattern is (stream_h264_url":")(.+?)("), and the lazy group 2 stops at
        // the first closing quote.
        String pattern =  "(" + parseQuality(q) + "\":\")(.+?)(\")";

        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(httpResp);
        if (m.find()) {
            ret = m.group(2).replace("\\","");
        }

        return ret;
    }

    public static String extract(String videoId, DailyMotion.quality q) throws MalformedURLException
    {
        // The base URL can be overridden with the intellicache.dailymotion.url system property;
        // the id is appended as is.
        return extract(new URL(System.getProperty("intellicache.dailymotion.url", "http://www.dailymotion.com/embed/video/") + videoId), q);
    }

    private static String getHttpContent(URL url) throws IOException
    {
        String result = "";

        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));

        try {
            // Lines are joined with no separator, so the regex in extract sees the page as one
            // line.
            for (String str; (str = reader.readLine()) != null; result += str) ;
        } finally {
            reader.close();
        }

        return result;
    }

    private static String parseQuality(DailyMotion.quality s)
    {
        String ret = "";
        switch (s)
        {
            case ld:
                ret = "stream_h264_ld_url";
                break;
            case standard:
                ret = "stream_h264_url";
                break;
            case hq:
                ret = "stream_h264_hq_url";
                break;
            case hd:
                ret = "stream_h264_hd_url";
                break;
            case hd180:
                ret = "stream_h264_hd1080_url";
                break;
        }
        return ret;
    }

    public enum quality { ld, standard, hq, hd, hd180 }
}
