package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DailyMotion {
	public enum quality {
		ld, standard, hq, hd, hd180
	};

	/**
	 * Maps a quality to the key whose value holds that stream's URL in the embed page. A null
	 * quality throws.
	 */
	private static String parseQuality(quality s) {
		String ret = "";
		switch (s) {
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
		default: // to avoid wrong quality input

		}
		return ret;
	}

	/**
	 * Checks the URL string for dailymotion link
	 * 
	 * @param url
	 *            the URL to check
	 * 
	 * @return true if the provided URL is (or contains) a dailymotion URL,
	 *         false if otherwise
	 */
	public static boolean isDailyMotionUrl(String url) {
		// Plain substring test, so any string containing either marker matches. A null url throws.
		return url.contains("dailymotion") || url.contains("dai.ly");
	}

	/**
	 * Parses the DailyMotion Video Id from a Url String
	 * 
	 * @param uri
	 *            the URI from which to parse the video ID
	 * @return the DailyMotion video ID (String) of the URI provided
	 */
	public static String getVideoId(String uri) {
		String videoId = "";

		// Group 4 captures the ID, which has only lowercase letters and digits. For example,
		// "dai.ly/x2abc" gives "x2abc". If nothing matches, "" is returned.
		String regExp = "((http|https)://)?(www\\.)?(?:dailymotion\\.com(?:/video|/hub|/swf/video)|dai\\.ly)/([0-9a-z]+)(?:[\\-_0-9a-zA-Z]+#video=([a-z0-9]+))?";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(uri);

		if (m.find()) {
			if (m.group(4) != null && m.group(4).length() > 0) {
				videoId = m.group(4);
			}
		}

		return videoId;
	}

	/**
	 * Returns "" when the page cannot be fetched or the key is absent. Errors are logged, not
	 * thrown.
	 */
	private static String extract(URL url, quality q) {
		String httpResp = "", ret = "";
		try {
			httpResp = getHttpContent(url);
		} catch (MalformedURLException e) {
			Logger.log(DailyMotion.class.getName(), LogLevel.ERROR, e.toString());
		} catch (UnsupportedEncodingException e) {
			Logger.log(DailyMotion.class.getName(), LogLevel.ERROR, e.toString());
		} catch (IOException e) {
			Logger.log(DailyMotion.class.getName(), LogLevel.ERROR, e.toString());
		}

		// Takes the text after the key and its opening quote up to the next quote, non-greedily.
		String pattern = "(" + parseQuality(q) + "\":\")(.+?)(\")";
		Pattern r = Pattern.compile(pattern);

		Matcher m = r.matcher(httpResp);

		if (m.find()) {
			ret = m.group(2).replace("\\", "");
		}
		return ret;
	}

	public static String extract(String videoId, quality q)
			throws MalformedURLException {
		URL url = new URL(System.getProperty("msp.dailymotion.url", "http://www.dailymotion.com/embed/video/") + videoId);
		return extract(url, q);
	}

	private static String getHttpContent(URL url) throws IOException {
		String result = "";

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				url.openStream(), "UTF-8"));

		String s;
		// Lines are joined without separators.
		try {
			while ((s = reader.readLine()) != null) {
				result += s;
			}
		} finally {
			reader.close();
		}

		return result;
	}
}
