/*
 * Maps a table-name string to the uploader that syncs that table. YouTube tables get a
 * YouTubeDataUploader built from only the data source and URL. The other names get Facebook-style
 * uploaders, which also receive the hashed IDs held by the factory. The constants are both the
 * type keys accepted by create and the table names the Facebook uploaders return from
 * getTableName. Renaming one therefore changes both the lookup and the JSON key that rows are read
 * from.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.SyncableDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook.PostsUploader;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook.PrefetchedVideosUploader;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook.SystemEventsUploader;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook.VideoSessionsUploader;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook.VideoTraceEventsUploader;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.youtube.YouTubeDataUploader;

/**
 * Factory class that abstracts the creation of various data uploader which
 * depend on the user's current settings which social network
 * (YouTube/Facebook/...) is used.
 * 
 */
public class DataUploaderFactory {
	/** Facebook - posts table name */
	public static final String POSTS = "POSTS";
	/** Facebook - prefetched videos table name */
	public static final String PREFTECHED_VIDEOS = "PREFETCHED_VIDEOS";

	/** Android's logging table name */
	public static final String SYSTEM_EVENTS = "SYSTEM_EVENTS";

	/** YouTube - playlists table name */
	public static final String PLAYLISTS = "playlists";
	/** YouTube - user's channel subscriptions table name */
	public static final String SUBSCRIPTIONS = "subscriptions";
	/** YouTube - playlists status table name */
	public static final String PLAYLISTS_STATUS = "playlistsstatus";
	/** YouTube - channel subscriptions status table name */
	public static final String SUBSCRIPTIONS_STATUS = "subscriptionsstatus";
	/** YouTube - watch history table name */
	public static final String WATCH_HISTORY = "watchhistory";
	/** YouTube - watch later table name */
	public static final String WATCH_LATER = "watchlater";
	/** User information table name */
	public static final String USER_DATA = "user_data";
	/** YouTube - trace events for individual videos */
	public static final String YT_TRACE_EVENTS = "videotraceevents";
	/** YouTube - video sessions table */
	public static final String YT_VIDEO_SESSIONS = "videosessions";

	/** Facebook - video sessions table name */
	public static final String VIDEO_SESSIONS = "VIDEO_SESSIONS";
	/** Facebook - trace events for individual videos */
	public static final String VIDEO_TRACE = "VIDEO_TRACE_EVENTS";

	/** The hashed facebook user id */
	private String hashedFacebookId;
	/** The hashed Android device ID */
	private String hashedDeviceId;
	/** The hashed Android installation ID */
	private String hashedInstallationId;

	/**
	 * Any of the IDs may be null here; they are checked only when create is asked for a
	 * non-YouTube type.
	 */
	public DataUploaderFactory(String hashedFacebookId, String hashedDeviceId,
			String hashedInstallationId) {
		this.hashedFacebookId = hashedFacebookId;
		this.hashedDeviceId = hashedDeviceId;
		this.hashedInstallationId = hashedInstallationId;
	}

	/**
	 * A factory built this way can only produce YouTube uploaders. Every other type makes create
	 * throw, because all three IDs are null.
	 */
	public DataUploaderFactory() {
		this(null, null, null);
	}

	/**
	 * Creates a concrete data uploader based on an input string
	 * 
	 * @param type
	 *            the concrete uploader type.
	 * @param dataSource
	 * @param url
	 *            the URL that the uploader will send data to
	 * @return The concrete {@link IDataUploader}
	 * @throws IllegalArgumentException
	 *             if the specified type does not exist or a required id is
	 *             missing for a non-YouTube type
	 */
	public IDataUploader create(String type, SyncableDataSource dataSource,
			String url) {
		IDataUploader synchronizer = null;
		// type must be non-null, since fromYouTube calls type.equals on it.
		if (fromYouTube(type)) {
			synchronizer = new YouTubeDataUploader(dataSource, url);
		} else {
			// SYSTEM_EVENTS is built before the ID check so that it can skip the Facebook ID. It
			// still needs the device and installation IDs: if either is null, the check below
			// throws even though an uploader was already created.
			if (type.equals(SYSTEM_EVENTS)) {
				synchronizer = new SystemEventsUploader(dataSource, url,
						hashedInstallationId, hashedDeviceId);
			}
			// This check runs before the type is matched, so an unknown type with null IDs is
			// reported as "invalid field variables", not "Unknown type". For example,
			// create("POSTS", ...) on a no-argument factory fails here.
			if ((this.hashedFacebookId == null && !type.equals(SYSTEM_EVENTS)) || this.hashedDeviceId == null
					|| this.hashedInstallationId == null)
				throw new IllegalArgumentException("invalid field variables");
			if (type.equals(POSTS)) {
				synchronizer = new PostsUploader(dataSource, url,
						hashedFacebookId, hashedInstallationId, hashedDeviceId);
			} else if (type.equals(PREFTECHED_VIDEOS)) {
				synchronizer = new PrefetchedVideosUploader(dataSource, url,
						hashedFacebookId, hashedInstallationId, hashedDeviceId);
			} else if (type.equals(VIDEO_SESSIONS)) {
				synchronizer = new VideoSessionsUploader(dataSource, url,
						hashedFacebookId, hashedInstallationId, hashedDeviceId);
			} else if (type.equals(VIDEO_TRACE)) {
				synchronizer = new VideoTraceEventsUploader(dataSource, url,
						hashedFacebookId, hashedInstallationId, hashedDeviceId);
			}
			// This is null only when the type matched none of the names; SYSTEM_EVENTS passes
			// because its uploader was assigned above.
			if (synchronizer == null)
				throw new IllegalArgumentException("Unknown type: " + type);
		}
		return synchronizer;
	}

	/**
	 * Matching is exact and case-sensitive. "PLAYLISTS" is not a YouTube type, so it falls through
	 * to the Facebook branch and ends in an exception.
	 */
	private boolean fromYouTube(String type) {
		return type.equals(PLAYLISTS) || type.equals(WATCH_LATER)
				|| type.equals(WATCH_HISTORY) || type.equals(SUBSCRIPTIONS)
				|| type.equals(SUBSCRIPTIONS_STATUS)
				|| type.equals(PLAYLISTS_STATUS)
				|| type.equals(YT_TRACE_EVENTS)
				|| type.equals(YT_VIDEO_SESSIONS);
	}
}
