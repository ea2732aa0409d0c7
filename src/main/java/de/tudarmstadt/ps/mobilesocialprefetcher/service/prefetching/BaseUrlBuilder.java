package de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DailyMotion;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseUrlBuilder {

	/**Gets the YouTube video id from the url.
	 * YouTube video ids are 11 characters long.
	 * @param url from which to get the id.
	 * @return the youtube video id or empty string if the no video id could be found.
	 */
	public static String getYoutubeVideoId(String url) {
		String vId = "";

		// Group 2 is the text after the marker, up to #, & or ?. Only an 11-character result
		// counts, e.g. "youtu.be/abcdefghijk" gives "abcdefghijk".
		Pattern pattern = Pattern.compile("^.*(youtu.be/|v/|u/\\w/|embed/|watch\\?v=|&v=)([^#&\\?]*).*");
		Matcher matcher = pattern.matcher(url);

		while (matcher.find()) {
			// matches() re-runs against the whole string, and the groups read below come from it.
			// The break makes the loop run at most once.
			if (!matcher.matches()) continue;
			if (matcher.group(2) != null && matcher.group(2).length() == 11) {
				vId = matcher.group(2);
			}
			break;
		}

		// Fallback for a watch link that is percent-encoded inside another url, as in
		// "...youtube.com/...watch%3Fv%3D<id>".
		if(vId.equals("")){
			pattern = Pattern.compile("http(?:s)?://(?:www\\.)?youtube\\.com/.*?watch%3Fv%3D([\\d\\w\\-_]+).*");
			matcher = pattern.matcher(url);
			while (matcher.find()) {
				if (!matcher.matches()) continue;
				if (matcher.group(1) != null && matcher.group(1).length() == 11) {
					vId = matcher.group(1);
				}
				break;
			}
		}



		return vId;
	}

	/**Creates the base url of any supported url (YouTube, Dailymotion, Vimeo).
	 * @param url from which to get the base url.
	 * @return base url as String or the original given url if not supported
	 */
	public static String getBaseUrl(String url) {
		String baseUrl = url;
		final String prefix = "dai.ly/";
		// YouTube is tested first, so a url that also contains dai.ly or vimeo.com is treated as
		// YouTube.
		if(isYoutubeUrl(url)) {
			final String videoId = getYoutubeVideoId(url);
			// getYoutubeVideoId only returns "" or an 11-character id, so the full url is kept
			// whenever no id was found.
			if (!videoId.equals("") && videoId.length() == 11) {
				baseUrl = "youtu.be/" + videoId;
			} else {
				baseUrl = url;
			}
		} else if(isDailymotionUrl(url)) {
			String videoId = getDailymotionVideoId(url);

			if(!videoId.equals("")) {
				baseUrl = prefix + videoId;
			}
		} else if (isVimeoUrl(url)) {
			String videoId = getVimeoVideoId(url);
			if(!videoId.equals("")){
				baseUrl = "vimeo.com/" + videoId;
			}
		} else {
			String msg = "Hoster not supported.";
			baseUrl = url;

			Logger.log(BaseUrlBuilder.class.getName(), LogLevel.WARNING, msg);
		}
		return baseUrl;
	}

	private static String getVimeoVideoId(String url) {
		String vId = "";

		// Only the "video/" and "moogaloop.swf?clip_id=" forms match, with the id in group 4. Any
		// other vimeo url yields "", and getBaseUrl then keeps the url unchanged.
		Pattern pattern = Pattern.compile("((http|https)://)?(www\\.)?vimeo.com/(?:video/|moogaloop\\.swf\\?clip_id=)(\\w+)");
		Matcher matcher = pattern.matcher(url);
		while (matcher.find()) {

			if (matcher.group(4) != null && matcher.group(4).length() > 0) {
				vId = matcher.group(4);
			}
			break;
		}
		return vId;
	}

	private static String getDailymotionVideoId(String url) {
		return DailyMotion.getVideoId(url);
	}

	private static boolean isDailymotionUrl(String url) {
		return DailyMotion.isDailyMotionUrl(url);
	}

	private static boolean isVimeoUrl(String url) {
		return url.contains("vimeo.com");
	}

	private static boolean isYoutubeUrl(String url) {
		return url.contains("youtu.be/") || url.contains("youtube.com/");
	}

	public static Map<String, String> splitQuery(URL url) {
		// A later duplicate key overwrites the earlier value, and the LinkedHashMap keeps
		// first-insertion order.
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		String query = url.getQuery();
		if (query == null) {
			return query_pairs;
		}
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			try {
				// A parameter without "=" gets an empty value.
				query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"), idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Logger.log(BaseUrlBuilder.class.getName(), LogLevel.ERROR, e.toString());
			}
		}
		return query_pairs;
	}

	public static boolean urlSeemsValid(String url) {
		String result = BaseUrlBuilder.getBaseUrl(url);
		// A YouTube link counts only with a video id.
		return result != null && !(isYoutubeUrl(url) && getYoutubeVideoId(url).equals(""));
	}
}
