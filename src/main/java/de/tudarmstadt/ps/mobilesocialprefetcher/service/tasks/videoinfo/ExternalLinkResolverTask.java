package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching.VideoPrefetcher;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DailyMotion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Resolves the URL of a Social Network video including link to (un)related content like Vevo, Youtube or Dailymotion.  
 *
 */
public class ExternalLinkResolverTask extends SocialNetworkLinkResolver {
	// the url of the youtube-dl hoster
	private String webserviceUrl;

	// timeout for the webservice call
	private static final int CONNECTION_TIMEOUT = 12000;

	// state of the async task
	private boolean success = false;

	// the title of the resolved video
	private String title = "";

	private PrefetchedVideosDataSource dataSource;

	public ExternalLinkResolverTask(PrefetchedVideosDataSource dataSource,
			String webserviceUrl, String url) {
		super(url);
		this.webserviceUrl = webserviceUrl;
		this.dataSource = dataSource;
	}

	/**
	 * Creates one resolver per configured youtube-dl web service, in configuration order. An empty
	 * configuration yields an empty list.
	 */
	public static List<SocialNetworkLinkResolver> createDefaultLinkResolvers(
			PrefetchedVideosDataSource ds, String url) {
		List<SocialNetworkLinkResolver> resolvers = new ArrayList<SocialNetworkLinkResolver>();
		String[] webserviceUrls = Configuration.YOUTUBE_DL_WEB_SERVICES;
		for (String webserviceUrl : webserviceUrls) {
			resolvers.add(createExternalLinkResolver(ds, webserviceUrl, url));
		}
		return resolvers;
	}

	public static List<SocialNetworkLinkResolver> createDefaultLinkResolvers(
			String url) {
		// Without a data source the local-copy lookup is skipped, so every resolver queries its
		// web service.
		return createDefaultLinkResolvers(null, url);
	}

	private static SocialNetworkLinkResolver createExternalLinkResolver(
			PrefetchedVideosDataSource ds, String youtubeDlWebServiceUrl,
			String videoUrl) {
		return new ExternalLinkResolverTask(ds, youtubeDlWebServiceUrl,
				videoUrl);
	}

	/**
	 * Resolve the URL of a Social Network video including link to (un)related
	 * content like Vevo, Youtube or Dailymotion.
	 */
	public String resolveSynchrononusly() {

		// A stored local copy takes precedence. The hoster is queried only when the data source is
		// null or has no entry for the url.
		Map<String, String> result = null;
		if (dataSource != null) {
			dataSource.openDatabase();
			result = dataSource.getLocalVideoCopy(url); // the youtube video's
														// url from the local
														// storage
			dataSource.closeDatabase();
		}

		String resultUrl = null;
		// These are reset on each call so that a reused instance does not report the outcome of an
		// earlier resolution.
		title = "";
		success = false;
		if (result == null) {

			try {
				Video video = getVideoInfoFromHoster(webserviceUrl, url); // the
																			// youtube
																			// video's
																			// url
																			// from
																			// the
																			// external
																			// hoster
								success = (video != null);

				if (success)
					resultUrl = video.getLink();
				else
					resultUrl = null;

				if (success)
					title = video.getTitle();

				// For Dailymotion pages the hoster's link is replaced by one extracted at standard
				// quality, but only after the hoster answered. An empty id or a failed extraction
				// keeps the hoster's link.
				if (video != null && DailyMotion.isDailyMotionUrl(url)) {

					try {

						String dailymotionId = DailyMotion.getVideoId(url);

						if (!dailymotionId.equals(""))
							resultUrl = DailyMotion
									.extract(dailymotionId,
											DailyMotion.quality.standard);

					} catch (Exception e) {
						Logger.log(VideoPrefetcher.class.getName(),
								LogLevel.ERROR, e.toString());
					}
				}

			} catch (IOException e) {
				Logger.log(
						ExternalLinkResolverTask.class.getName(),
						LogLevel.ERROR, e.toString());
			}
		} else {
			// A local copy counts as success without contacting the hoster. Its "uri" and "title"
			// entries are used as stored.
			success = true;
			resultUrl = result.get("uri");
			title = result.get("title");
		}

		Logger.log(ExternalLinkResolverTask.class.getName(), LogLevel.INFO,
				String.format("Success: %s | Hoster: %s | Url: %s",
						String.valueOf(success), webserviceUrl, resultUrl));

		// Local file URLs are not probed. Any other URL is downgraded to failure unless it answers
		// with 200. The URL is still returned when the probe fails.
		try {
			if (success && resultUrl != null && !resultUrl.startsWith("file:///"))  
				success = isUrlAccessible(resultUrl);
		} catch (Exception e) {
			Logger.log(ExternalLinkResolverTask.class.getName(),
					LogLevel.ERROR, e.toString());
			success = false;
		}

		return resultUrl;
	}

	/**
	 * Get the video information from the youtube-dl proxy server and provided
	 * external hosters. The proxy server will try to resolve a direct link to
	 * the video. If the server answers with an empty or malformed response the
	 * method will return null.
	 */
	private Video getVideoInfoFromHoster(String webServiceUrl, String link)
			throws IOException {

		// The link is appended encoded, so webServiceUrl must end with the prefix under which the
		// service expects the link.
		String request = webServiceUrl + URLEncoder.encode(link, "UTF-8");

		Logger.log(ExternalLinkResolverTask.class.getName(), LogLevel.INFO,
				"request: " + request);

		HttpGet httpGet = new HttpGet(request);

		HttpParams httpParameters = new BasicHttpParams();
		// Both connecting and reading time out after 12000 ms, that is 12 s.
		int timeoutConnection = CONNECTION_TIMEOUT;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection); // set timeout for connection

		int timeoutSocket = CONNECTION_TIMEOUT;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); // set
																			// timeout
																			// to
																			// socket

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters); // set
																				// parameters
																				// to
																				// client

		StringBuilder builder = new StringBuilder();

		// Shutting the connection manager down closes the connection and its stream.
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();

			InputStream inputStream = httpEntity.getContent();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream));

			// Line breaks are dropped, so a multi-line answer is parsed as one line.
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line);
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		String info = builder.toString();

		if (info.equals("")) {
			Logger.log("Video Info Provider", LogLevel.INFO,
					"youtube-dl server did not respond correctly");
			return null;
		}

		String[] split = info.split("!@!"); // format: "<title>!@!<direct url>"

		// A response without the "!@!" separator counts as malformed. Anything after the second
		// field is ignored.
		if (split.length <= 1)
			return null;

		String videoTitle = split[0];
		Logger.log(ExternalLinkResolverTask.class.getName(), LogLevel.INFO,
				"videoTitle: " + videoTitle);

		String videoDirectUrl = split[1]; // direct url to the video on the
											// external platform
		Logger.log(ExternalLinkResolverTask.class.getName(), LogLevel.INFO,
				"videoDirectUrl: " + videoDirectUrl);

		// Only the link and the title come from the response.
		Video video = new Video(videoDirectUrl, "", videoTitle, 0);

		return video;

	}

	@Override
	public void resolveAsynchronously() {
		start();
	}

	@Override
	public void run() {
		super.run();
		// This runs on the resolver's own thread. The listener must already be set, because it is
		// called without a null check.
		String resultUrl = resolveSynchrononusly();
		listener.onLinkResolved(success, resultUrl, title);
	}

	/**
	 * Check whether the web resource at the url answers with HTTP 200.
	 */
	private boolean isUrlAccessible(String u) throws IOException {
		// The connection bypasses any proxy. Any status other than 200, for example 206, counts as
		// not accessible.
		URL url = new URL(u);
		HttpURLConnection huc = (HttpURLConnection) url
				.openConnection(Proxy.NO_PROXY);
		int code = huc.getResponseCode();
		huc.disconnect();
		return code == 200;
	}
}
