/*
 * Collects video-bearing posts from the user's Facebook news feed of the last three days and
 * stores them for prefetching. fetchData pages through me/home, parses each page into SimplePost
 * objects with Gson, keeps only video and link posts, and sends one batch per page asking for
 * likes, comments, source and link details. Posts that are videos, or links to a known video host,
 * are merged into Post objects and saved; for posts not seen before, a Video row is stored with a
 * priority from the social predictor. The per-run post count and success flag go to the listener
 * at the end, and the session, data sources and listener are held as state until destroy clears
 * them.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PostsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Post;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.SimplePost;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.AbsDataCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook.callbacks.OnFacebookFeedCollectedListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.predictor.ISocialPredictor;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.predictor.SocialPredictor;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching.BaseUrlBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookNewsFeedCollector extends AbsDataCollector {

	/**
	 * Matched as plain substrings anywhere in a link, so "fbcdn" accepts any URL containing that
	 * text.
	 */
	public final static String[] hoster = { "youtube.com", "youtu.be",
			"vimeo.com", "fbcdn", "akamai" };

	private Session session;
	private PostsDataSource postsDataSource;
	private PrefetchedVideosDataSource prefetchedVideosDataSource;
	private OnFacebookFeedCollectedListener listener;
	private ISocialPredictor socialPredictor;

	/**
	 * Counts posts handed to addPostInformationToNewsfeedPost during the current fetchData run;
	 * reset at its start and reported to the listener.
	 */
	private int amountOfPostsCollected = 0;

	public FacebookNewsFeedCollector(Session session,
			PostsDataSource postsDataSource,
			PrefetchedVideosDataSource prefetchedVideosDataSource,
			OnFacebookFeedCollectedListener listener) {
		// Uses a fresh SocialPredictor; the other constructor lets callers supply their own
		// predictor.
		this(session, postsDataSource, prefetchedVideosDataSource,
				new SocialPredictor(), listener);
	}

	public FacebookNewsFeedCollector(Session session,
			PostsDataSource postsDataSource,
			PrefetchedVideosDataSource prefetchedVideosDataSource,
			ISocialPredictor socialPredictor,
			OnFacebookFeedCollectedListener listener) {
		this.session = session;
		this.listener = listener;
		this.postsDataSource = postsDataSource;
		this.socialPredictor = socialPredictor;
		this.prefetchedVideosDataSource = prefetchedVideosDataSource;

	}

	/**
	 * Prefers the post's source field over its link; returns an empty string when neither exists
	 * or reading fails.
	 */
	private static String getVideoURL(JSONObject post) {
		try {
			if (post.has("source")) {
				return post.getString("source");
			} else if (post.has("link")) {
				return post.getString("link");
			}
		} catch (JSONException e) {
			Logger.log(FacebookNewsFeedCollector.class.getName(), LogLevel.ERROR, "Video URL could not be extracted.");
		}
		return "";
	}

	@Override
	public void fetchData() throws Exception {
		amountOfPostsCollected = 0;
		boolean newsFetchSuccess = false;
		if (session != null && session.isOpened()) {
			Logger.log(FacebookNewsFeedCollector.class.getName(), LogLevel.INFO, "Token valid, isFetching newsfeed");
			Request request = createNewsfeedRequest();
			// getRequestForPagedResults gives null once there is no next page, which ends the
			// loop; each iteration handles one page.
			while (request != null) {
				Response response = request.executeAndWait();
				if (response != null) {
					GraphObject go = response.getGraphObject();
					try {
						Gson gson = new Gson();
						if (go != null) {
							if (go.getInnerJSONObject() != null) {
								String line = go.getInnerJSONObject()
										.getJSONArray("data").toString();

								List<SimplePost> posts = gson.fromJson(
										line,
										new TypeToken<List<SimplePost>>() {
										}.getType());
								Logger.log(FacebookNewsFeedCollector.class
										.getName(), LogLevel.INFO,
										"received post count: "
												+ String.valueOf(posts.size()));
								filterPosts(posts);
								if (posts.size() > 0) {
									fetchPostInformation(session, posts);
								}
								// The flag is overwritten per page, so after the loop it reflects
								// the last page that was parsed or failed, not all pages together.
								newsFetchSuccess = true;
							}
						}
					} catch (Exception e) {
						Logger.log(FacebookNewsFeedCollector.class.getName(),
								LogLevel.ERROR, e.toString());
						newsFetchSuccess = false;
					}
				}
				request = response
						.getRequestForPagedResults(Response.PagingDirection.NEXT);
			}

		}
		// Reached whether or not the session was open, so fetchData must run before destroy nulls
		// the listener.
		listener.onNewsFeedCompleted(newsFetchSuccess, amountOfPostsCollected);
	}

	/**
	 * Removes all posts that are neither videos nor links and sets the type
	 * of the remaining posts to "0".
	 */
	private void filterPosts(List<SimplePost> posts) {
		// Removing at position shifts the next element into that slot, so position is stepped back
		// to revisit it: for [video, status, link], the status at 1 is removed, position returns
		// to 0, then advances to 1 where link now sits.
		for (int position = 0; position < posts.size(); position++) {
			SimplePost post = posts.get(position);
			if (!propertyRepresentsVideoOrLink(post.getType())) {
				posts.remove(position);
				position--;
			} else {
				post.setType("0");
			}
		}
	}

	private Request createNewsfeedRequest() {
		Bundle params = new Bundle();
		params.putString("fields",
				"id,created_time,updated_time,message,link,type,from{id}");
		// Limits the feed to posts from the last three days.
		params.putString("since", "3 days ago");
		params.putString("filter", "nf");
		Request request = new Request(session, "me/home", params,
				HttpMethod.GET, null);
		request.setVersion("v2.3");
		return request;
	}

	private HashMap<String, SimplePost> createSimplePostCollection(List<SimplePost> posts) {
		// Maps post id to post so batch responses, which carry the id, can be matched back to
		// their feed entry; a repeated id keeps the last post.
		HashMap<String, SimplePost> simplePosts = new HashMap<String, SimplePost>(posts.size());
		for (int i = 0; i < posts.size(); i++) {
			SimplePost p = posts.get(i);
			simplePosts.put(p.getPost_id(), p);
		}
		return simplePosts;
	}

	private boolean containsLinkToVideo(String link) {
		if (link != null) {
			for (int i = 0; i < hoster.length; i++) {
				String hoster = FacebookNewsFeedCollector.hoster[i];
				if(isValidVideo(link, hoster)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isValidVideo(String link, String hoster) {
		// A link counts as video only if it contains the host text, passes
		// BaseUrlBuilder.urlSeemsValid, does not end in .htm or .html, and contains neither .swf
		// nor secure.brightcove.com; for example a youtube.com link ending in .html is rejected.
		return link.contains(hoster)
				&& BaseUrlBuilder.urlSeemsValid(link)
				&& !link.endsWith(".htm")
				&& !link.endsWith(".html")
				&& !link.contains(".swf")
				&& !link.contains("secure.brightcove.com");
	}

	private RequestBatch createPostsRequestBatch(Session session, List<SimplePost> posts) {
		RequestBatch requestBatch = new RequestBatch();
		for (int i = 0; i < posts.size(); i++) {
			Bundle params = new Bundle();
			// likes.limit(1) keeps the like list short while summary(true) still returns the
			// total_count that getSummaryValue reads.
			params.putString(
					"fields",
					"comments.summary(true), likes.limit(1).summary(true), type, source, object_id, link, name");
			Request request = new Request(session, "/" + posts.get(i).getPost_id(), params, null);
			requestBatch.add(request);
		}
		
		return requestBatch;
	}
	
	public void fetchPostInformation(Session session, List<SimplePost> posts) {
		if (session != null && session.isOpened()) {
			RequestBatch requestBatch = createPostsRequestBatch(session, posts);
			// One synchronous batch per feed page; responses are matched to posts by id, not by
			// position.
			List<Response> responseList = requestBatch.executeAndWait();
			
			HashMap<String, SimplePost> simplePostMap = createSimplePostCollection(posts);
			for (Response response : responseList) {
				processPostResponse(simplePostMap, response);
			}
		}
	}

	private void processPostResponse(HashMap<String, SimplePost> simplePostMap,
			Response response) {
		if (response != null) {
			GraphObject graphObject = response.getGraphObject();
			if (graphObject != null) {
				try {
					// Responses without a type property are skipped before
					// graphObjectRepresentsVideo reads it.
					if (graphObject.getProperty("type") != null) {
						if (graphObjectRepresentsVideo(graphObject)) {
							JSONObject postObject = graphObject
									.getInnerJSONObject();
							String postId = postObject.getString("id");
							SimplePost newsfeedPost = simplePostMap
									.get(postId);

							addPostInformationToNewsfeedPost(newsfeedPost,
									postObject);
						}
					}
				} catch (Exception e) {
					Logger.log(FacebookNewsFeedCollector.class.getName(), LogLevel.ERROR, e.toString());
				}
			}
		}
	}

	private boolean propertyRepresentsVideoOrLink(String type) {
		return type != null && (type.equals("video") || type.equals("link"));
	}

	private boolean graphObjectRepresentsVideo(GraphObject graphObject) {
		// A video type is accepted directly; a link type only when containsLinkToVideo approves
		// its link.
		boolean isVideo = graphObject.getProperty("type").equals("video");
		if (!isVideo) {
			if (graphObject.getProperty("type").equals("link")) {
				isVideo = containsLinkToVideo((String) graphObject
						.getProperty("link"));
			}
		}
		return isVideo;
	}

	public void addPostInformationToNewsfeedPost(SimplePost newsFeedPost,
			JSONObject postObject) {
		try {
			// Counted before merging, so a post whose merge throws is still included in the
			// reported total.
			amountOfPostsCollected++;
			Post p = mergeSimplePostToPost(newsFeedPost, postObject);
			// A Video row is created only the first time a post id is seen; known posts are saved
			// again but add no video.
			if (savePost(p)) {
				Video video = new Video(BaseUrlBuilder.getBaseUrl(getVideoURL(postObject)), null, null, 0);
				video.setVideoId(getVideoId(postObject));
				saveVideo(video, getPriority(p));
			}
		} catch (JSONException e) {
			Logger.log(FacebookNewsFeedCollector.class.getName(), LogLevel.ERROR, e.toString());
		}
	}

	private Post mergeSimplePostToPost(SimplePost newsFeedPost,
			JSONObject postObject) throws JSONException {
		Post p = new Post(newsFeedPost);
		p.setVideoId(getVideoId(postObject));
		// Set to -1 because this collector requests no friend-level like or comment data.
		p.setFriendComments(-1);
		p.setFriendLikes(-1);
		p.setName(getName(postObject));
		p.setLikes(getLikes(postObject));
		p.setComments(getComments(postObject));
		p.setUrl(BaseUrlBuilder.getBaseUrl(getVideoURL(postObject)));
		return p;
	}

	private boolean savePost(Post p) {
		postsDataSource.openDatabase();
		// Ids are looked up by their salted hash, and the check must precede savePost, otherwise
		// every post would already exist and no video would be queued.
		boolean isNewPost = !postsDataSource.idExists(Hashing
				.getSaltedHash(p.getPost_id()));
		postsDataSource.savePost(p);
		postsDataSource.closeDatabase();
		return isNewPost;
	}

	private boolean saveVideo(Video video, int priority) {
		prefetchedVideosDataSource.openDatabase();
		boolean saveNewVideoRow = prefetchedVideosDataSource
				.saveNewVideoRow(video, priority);
		prefetchedVideosDataSource.closeDatabase();
		return saveNewVideoRow;
	}

	private int getPriority(Post post) {
		return socialPredictor.getPriority(post);
	}

	private String getVideoId(JSONObject json) throws JSONException {
		String videoId;
		try {
			videoId = json.getString("object_id");
		} catch (JSONException e) {
			// Without object_id, the second underscore-separated part of the post id is used, e.g.
			// "123_456" gives "456".
			videoId = json.getString("id").split("_")[1];
		}
		return videoId;
	}

	private int getLikes(JSONObject json) {
		return getSummaryValue("likes", json);
	}

	private int getSummaryValue(String key, JSONObject json) {
		// Stays 0 when the post has no summary for the key.
		int value = 0;
		try {
			value = json.getJSONObject(key).getJSONObject("summary").getInt(
					"total_count");
		} catch (JSONException e) {
			Logger.log(FacebookNewsFeedCollector.class.getName(), LogLevel.ERROR, "No " + key + " found in post.");
		}
		return value;
	}

	private int getComments(JSONObject json) {
		return getSummaryValue("comments", json);
	}

	private String getName(JSONObject json) {
		// Falls back from name to message, then to an empty string.
		String name = "";
		try {
			name = json.getString("name");
		} catch (Exception e) {
			try {
				name = json.getString("message");
			} catch (Exception e1) {
				name = "";
			}
		}
		return name;
	}

	@Override
	public void destroy() {
		// Clears the references fetchData uses; socialPredictor is left as is.
		session = null;
		prefetchedVideosDataSource = null;
		postsDataSource = null;
		listener = null;
	}

}
