/*
 * Resolves a Facebook video id to a playable URL and title, preferring a locally prefetched copy.
 * resolveSynchrononusly calls resolvePostIdToMap, which sends a Graph request for the id on the
 * open session and passes the response to handleResponse, which builds a map with uri, baseURL and
 * title. When no map comes back, the link given to the constructor and a fallback title are used
 * instead. run, started through resolveAsynchronously, counts any non-null URL as success when it
 * calls the listener.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo;

import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching.BaseUrlBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Constants;

import java.util.HashMap;

/**
 * Resolves the URL of a Facebook video using the id for that video. The
 * video is requested explicitly with the postId.
 */
public class FacebookLinkResolverTask extends SocialNetworkLinkResolver {
	private static final String VIDEO_ID = "videoId";
	private Session session;
	private String videoId = VIDEO_ID;
	private String title = "";
	private PrefetchedVideosDataSource ds;

	public FacebookLinkResolverTask(Session s, String videoId,
			String SocialNetworklinkToOfficialVideo,
			PrefetchedVideosDataSource dataSource) {
		super(SocialNetworklinkToOfficialVideo);
		ds = dataSource;
		this.videoId = videoId;
		session = s;
	}

	private HashMap<String, String> resolvePostIdToMap(String postId)
			throws Exception {
		HashMap<String, String> result = null;

		// A null or closed session throws here, so resolveSynchrononusly logs it and returns null
		// instead of falling back to the constructor's link.
		if (session != null && session.isOpened()) {

			Bundle params = new Bundle();
			// specify the parameters: source = direct link to video file,
			// name = title, description = fallback if no name is set
			params.putString("fields", "source,name,description");

			Request request = new Request(session, "/" + postId, params, null);

			Response response = request.executeAndWait();
			result = handleResponse(response);

		} else {
			throw new Exception("");
		}
		return result;
	}

	private HashMap<String, String> handleResponse(Response response) {
		if (response != null) {

			try {

				GraphObject graphObject = response.getGraphObject();
				if (graphObject != null) {

					// A missing source makes one of the following calls throw; the catch below
					// logs it and the method returns null.
					String url = (String) graphObject.getProperty("source");

					// base url is the url to the webserver providing the video
					// file
					String baseUrl = BaseUrlBuilder.getBaseUrl(url);

					String title = (String) graphObject.getProperty("name");

					if (title == null) {
						title = (String) graphObject.getProperty("description");
					}

					url = replaceHttpsWithHttpForSpecialHoster(url);
					baseUrl = replaceHttpsWithHttpForSpecialHoster(baseUrl);

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("uri", url);
					map.put("baseURL", baseUrl);
					map.put("title", title);

					return map;

				}
			} catch (Exception e) {
				Logger.log(FacebookLinkResolverTask.class.getName(),
						LogLevel.ERROR, e.toString());
			}

		}
		return null;
	}

	private String replaceHttpsWithHttpForSpecialHoster(String url) {

		// replace HTTPS with HTTP for "scontent." hosts

		if (url.startsWith("https://scontent.")) {
			url = url.replace("https://", "http://");
		}

		return url;
	}

	@Override
	public void run() {
		super.run();
		String resolvedUrl = resolveSynchrononusly();
		// The fallback link from the constructor also counts as success here, because only a null
		// URL is reported as failure.
		listener.onLinkResolved(resolvedUrl != null, resolvedUrl, title);
	}

	public String resolveSynchrononusly() {
		String s = null;

		try {
			HashMap<String, String> videoInfo = resolvePostIdToMap(videoId);

			if (videoInfo != null) {
				title = videoInfo.get("title");
				// A prefetched local URI for this id wins over the Graph source, but it is only
				// looked up after the Graph request has produced a map.
				if (ds != null) {
					ds.openDatabase();
					String uri = ds.getPrefetchedVideoUri(videoId);
					ds.closeDatabase();

					if (uri != null) {
						s = uri;
					} else {
						s = videoInfo.get("uri");
					}
				} else {
					s = videoInfo.get("uri");
				}
			} else {
				// Reached when the response or its graph object is null, or when parsing it
				// failed.
				title = Constants.FALLBACK_VIDEO_TITLE;
				s = url;
			}

		} catch (Exception e) {
			Logger.log(FacebookLinkResolverTask.class.getName(), LogLevel.ERROR,
					e.toString());
		}

		return s;

	}

	@Override
	public void resolveAsynchronously() {
		start();
	}

	/**
	 * Holds the title from the last resolveSynchrononusly call and stays empty until one has
	 * completed.
	 */
	public String getTitle() {
		return title;
	}
}
