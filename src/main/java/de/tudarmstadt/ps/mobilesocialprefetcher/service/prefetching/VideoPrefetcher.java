/*
 * Prefetches videos one at a time: it takes the first row the data source lists as not yet
 * prefetched, resolves its link to a downloadable URL and hands that URL to Android's
 * DownloadManager, which saves the file as the row id plus ".mp4" in the storage directory.
 * downloadVideo stores the listener, opens the database, waits ten seconds and starts the first
 * round. Each completion broadcast marks the row SUCCESSFUL or FAILED and starts the next round on
 * a new thread. The loop stops, and calls the listener, when Wi-Fi is down, prefetching is off,
 * the SSID check in VideoIntentUtil matches, no row remains or the SSID cannot be read.
 * destroyReferences unregisters the receiver and closes the database.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.facebook.Session;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.IPrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.ExternalLinkResolverTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.FacebookLinkResolverTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.LinkResolverTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.OnLinkResolvedListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.VideoIntentUtil;

/**This class triggers the download of the videos, if the necessary prerequisites are given. After that, it writes the result into the database.
 *
 */
public class VideoPrefetcher {

	/**
	 * Opened by downloadVideo and closed and set to null by destroyReferences, so every round must
	 * run between those two calls.
	 */
	private IPrefetchedVideosDataSource ds;
	private Context context;
	private Session session;
	/**
	 * Set by downloadVideo; each path that ends the loop calls it through
	 * onDownloadSessionCompleted.
	 */
	private OnDownloadSessionCompletedListener listener;
	/**
	 * Used both as the download destination folder and as the directory stored with each row
	 * update.
	 */
	private String storageDirectory;

	private DownloadManager dlManager;
	private final String TAG = VideoPrefetcher.class.getName();

	/**
	 * The receiver is registered as soon as the object exists, so it gets completion broadcasts
	 * from then until destroyReferences unregisters it.
	 */
	@SuppressLint("InlinedApi")
	public VideoPrefetcher(Context context, Session session, IPrefetchedVideosDataSource dataSource, String storageDirectory) {
		this.session = session;
		this.context = context;
		this.storageDirectory = storageDirectory;
		dlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		this.ds = dataSource;
	}

	private void logInfo(String s) {
		Logger.log(TAG, LogLevel.INFO, s);
	}

	public interface OnDownloadSessionCompletedListener {
		void onDownloadSessionCompleted(VideoPrefetcher videoPrefetcher);
	}

	/**This receiver listens on finished DownloadManager tasks and persists the result locally.
	 */
	BroadcastReceiver onComplete = new BroadcastReceiver() {

		@Override
		@SuppressLint("NewApi")
		public synchronized void onReceive(Context context, Intent intent) {
			// A default of 0 stands for an intent that carries no download id.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			// Without an id the row cannot be found, so it stays IN_PROGRESS and the whole session
			// ends instead of going on to the next video.
			if(downloadId == 0) {
				String message = "downloadId is 0! Aborting Download, Status remains IN_PROGRESS";
				logError(message);
				onDownloadSessionCompleted();
			} else {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				Cursor cur = dlManager.query(query);

				if(cur.moveToFirst()) {
					int status = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
					// buildRequest puts the database row id in the description, which is how a
					// finished download is traced back to its row.
					String videoRowID = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
					String videoTitle = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_TITLE));
					if(cur.getInt(status) == (DownloadManager.STATUS_SUCCESSFUL)) {
						// If the row is already SUCCESSFUL, nothing is written and no new round
						// starts, so a second broadcast for the same row does not start a second
						// download chain.
						boolean wasPreviosulyDownloaded = ds.isVideoStatusSuccessful(videoRowID);
						if (!wasPreviosulyDownloaded) {
							ds.updatePrefetchedVideo(videoRowID, storageDirectory, videoTitle, PrefetchedVideosDataSource.prefetchedVideoStatusEnum.SUCCESSFUL.toString());
							String message = "File: " + storageDirectory + "/" + videoRowID + ".mp4 successfully downloaded.";
							logInfo(message);
							// The next round runs on a new thread, so its synchronous link
							// resolving and database work stay out of onReceive.
							internalDownloadVideoNewThread();
						}

					} else {
						boolean wasPreviosulyDownloaded = ds.isVideoStatusSuccessful(videoRowID);
						if (!wasPreviosulyDownloaded){
							ds.updatePrefetchedVideo(videoRowID, storageDirectory, videoTitle, PrefetchedVideosDataSource.prefetchedVideoStatusEnum.FAILED.toString());
							// Logged as "status:reason", using the values of DownloadManager's
							// status and reason columns.
							String errStatus = String.valueOf(cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS)));
							String errCode = String.valueOf(cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON)));
							String message = "File: " + storageDirectory + "/" + videoRowID + ".mp4 download failed with status code: " + errStatus + ":" + errCode;
							logError(message);
							internalDownloadVideoNewThread();
						}
					}
				} else {
					// No DownloadManager entry matches this id, so nothing is recorded and the
					// loop simply moves on.
					internalDownloadVideoNewThread();
				}
				cur.close();
			}
		}
	};

	/**Queries the database for the highest priority video, that has not been prefetched yet.
	 * @return null if there is no data to resolve, an array of the database id, the url and the video id, if a entry has been found.
	 */
	private String[] queryHighestPriorityVideo() {
		// Only slots 0 to 2 are filled: row id, link and video id.
		String[] videoToDownload = new String[10];

		// Only the first row is read, so "highest priority" depends on the order in which
		// queryAllNotPrefetchedVideos returns its rows.
		Cursor c = ds.queryAllNotPrefetchedVideos();
		if (c.getCount() > 0) {
			c.moveToFirst();
			String videoRowID = c.getString(c.getColumnIndex("id"));
			String link = c.getString(c.getColumnIndex("link"));
			String priority = c.getString(c.getColumnIndex("priority"));
			String isPrefetched = c.getString(c.getColumnIndex("status"));
			String videoId = c.getString(c.getColumnIndex("videoid"));

			Logger.log(TAG, LogLevel.INFO, "videoRow id: " + videoRowID);
			Logger.log(TAG, LogLevel.INFO, "link: " + link);
			Logger.log(TAG, LogLevel.INFO, "priority: " + priority);
			Logger.log(TAG, LogLevel.INFO, "isPrefetched: " + isPrefetched);

			c.close();

			videoToDownload[0] = videoRowID;
			videoToDownload[1] = link;
			videoToDownload[2] = videoId;
			
		} else {
			c.close();
			// Null tells internalDownloadVideo that there is nothing left and the session should
			// end.
			videoToDownload = null;
		}
		return videoToDownload;
	}

	/**
	 * Depends on downloadVideo having set listener first.
	 */
	private void onDownloadSessionCompleted() {
		listener.onDownloadSessionCompleted(this);
	}

	private NetworkInfo getNetworkInfo() {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns Wi-Fi information only; null or a disconnected network counts as no Wi-Fi in
		// wifiAvailable.
		return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	}

	/**Triggers the download with the DownloadManager.
	 */
	public void downloadVideo(OnDownloadSessionCompletedListener listener) {
		// The listener is stored before anything else because every way out of the loop calls it.
		this.listener = listener;
		ds.openDatabase();
		try {
			// wait before starting the download session
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			Logger.log(VideoPrefetcher.class.getName(), LogLevel.ERROR, e.toString());
		}
		// The first round runs on the caller's thread; later rounds run on threads made by
		// internalDownloadVideoNewThread.
		internalDownloadVideo();
	}

	private void internalDownloadVideo() {
		NetworkInfo wifi;
		String wifiSSID;
		
		try{
			// If the SSID cannot be read, the session ends before any network check.
			wifiSSID = fetchWifiSsid();
		} catch (Exception e){
			Logger.log(VideoPrefetcher.class.getName(), LogLevel.ERROR, e.toString());
			onDownloadSessionCompleted();
			return;
		}

		wifi = getNetworkInfo();

		// All three conditions must hold; otherwise the reason is logged and the session ends.
		if(wifiAvailable(wifi) && Configuration.DEMO_FLAG && !VideoIntentUtil.wifiSsidContainsWordCellular(context)) {
			String[] videoToDownload = queryHighestPriorityVideo();
			if(videoToDownload == null) {
				logInfo("No video to download found!");
				onDownloadSessionCompleted();
			} else {
				final String videoRowID = videoToDownload[0];
				// The link is normalised first; for example, a YouTube watch link with an
				// 11-character id becomes "youtu.be/" plus that id, while an unsupported host is
				// passed through unchanged.
				final String link = BaseUrlBuilder.getBaseUrl(videoToDownload[1]);
				final String videoId = videoToDownload[2];
				// The row is set to IN_PROGRESS before resolving starts and keeps that status
				// until processVideo or the receiver writes another one.
				updatePrefetchedVideoInProgress(videoRowID);
				String message = link + ": Download in progress";
				logInfo(message);
				// The callback runs on the resolver's thread on the external path and inline on
				// the Facebook CDN path.
				getVideo(link, videoId, new OnWebserviceCompletedListener() {
					@Override
					public void onWebserviceCompleted(Video video) {
						processVideo(video, link, videoRowID);
					}
				});
			}
		} else {
			String message = "WIFI Network connectivity: " + String.valueOf(wifi != null && wifi.isConnected()) + ", Prefetching allowed: " + Configuration.DEMO_FLAG + ", connected WiFi SSID: " + wifiSSID;
			logInfo(message);
			onDownloadSessionCompleted();
		}
	}

	/**
	 * @param video result from the webservice.
	 * @param link of which the result belongs to.
	 * @param videoRowID used in the database as primary key.
	 */
	private void processVideo(Video video, String link, String videoRowID) {
		// If no URL was resolved, the row is marked ERROR and the next video is tried at once;
		// otherwise the loop resumes only when the completion broadcast arrives.
		if (video == null || video.getLink().isEmpty()) {
			String err_msg = link + ": Video can not be downloaded: Return value from Web Service (youtube-dl) is empty.";
			logError(err_msg);
			updatePrefetchedVideoError(videoRowID);
			internalDownloadVideoNewThread();
		} else {
			DownloadManager.Request request = buildRequest(video, videoRowID);
			enqueueRequest(link, request);
		}
	}

	private void logError(String error_msg) {
		Logger.log(TAG, LogLevel.ERROR, error_msg);
	}

	/**Fetches the url of the video.
	 * @param link from the video.
	 * @param videoId used to resolve Facebook CDN links.
	 * @param webserviceCompletedListener receives the resolved video, or null if resolving failed.
	 */
	private void getVideo(String link, String videoId, final OnWebserviceCompletedListener webserviceCompletedListener) {
		if(!isFacebookCdnLink(link)){
			LinkResolverTask linkResolverTask = new LinkResolverTask(new OnLinkResolvedListener() {
				@Override
				public void onLinkResolved(boolean success, String url, String title) {
					Video video = null;
					// A failed resolve leaves video null, which processVideo treats as an error.
					if (success)
						video = new Video(url, "", title, 0);
					webserviceCompletedListener.onWebserviceCompleted(video);
				}
			});

			// Asynchronous: getVideo returns before the listener is called.
			linkResolverTask.runAsync(ExternalLinkResolverTask.createDefaultLinkResolvers(link));
		} else {
			FacebookLinkResolverTask task = new FacebookLinkResolverTask(session, videoId, link, null);
			// Resolves on the current thread; a null or empty result falls back to the original
			// link, so this path never reports a null video.
			String fLink = task.resolveSynchrononusly();
			if (fLink == null || fLink.equals("")) {
				fLink = link;
			}
			// The title is empty here, so the download entry and the SUCCESSFUL update get an
			// empty title.
			webserviceCompletedListener.onWebserviceCompleted(new Video(fLink,"","",0));
		}
	}

	private interface OnWebserviceCompletedListener {
		void onWebserviceCompleted(Video video);
	}

	private boolean isFacebookCdnLink(String link) {
		// Plain substring tests: any link containing either word takes the Facebook path.
		return link.contains("fbcdn") || link.contains("akamai");
	}

	private boolean wifiAvailable(NetworkInfo wifi) {
		return wifi != null && wifi.isConnected();
	}

	private void updatePrefetchedVideoInProgress(String videoRowID) {
		ds.updatePrefetchedVideo(videoRowID, storageDirectory, null, PrefetchedVideosDataSource.prefetchedVideoStatusEnum.IN_PROGRESS.toString());
	}

	private void updatePrefetchedVideoError(String videoRowID) {
		// ERROR means no URL could be resolved, while FAILED, set in the receiver, means
		// DownloadManager reported a non-successful download.
		ds.updatePrefetchedVideo(videoRowID, storageDirectory, null, PrefetchedVideosDataSource.prefetchedVideoStatusEnum.ERROR.toString());
	}

	private void enqueueRequest(String link, DownloadManager.Request request) {
		// The returned download id is not kept; the receiver finds the row through the request
		// description.
		dlManager.enqueue(request);
		String message = link + ": Enqueued to be download";
		Logger.log(TAG, LogLevel.INFO, message);
	}

	private DownloadManager.Request buildRequest(Video video, String videoRowID) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(video.getLink()));
		request.setDescription(videoRowID);
		request.setTitle(video.getTitle());

		logInfo("PrefetchedVideosDir: " + storageDirectory);
		request.setDestinationUri(Uri.parse("file://" + storageDirectory + "/" + videoRowID + ".mp4"));
		// Limits the download to Wi-Fi, matching the Wi-Fi check that started the round.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		return request;
	}

	private String fetchWifiSsid() throws Exception {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Any exception here, such as a null manager or connection info, is caught in
		// internalDownloadVideo and ends the session.
		return wifiInfo.getSSID();
	}

	private void internalDownloadVideoNewThread() {
		// Each completed or failed step chains the next round on a fresh thread, so only one
		// download is in flight per chain.
		new Thread(new Runnable() {
			@Override
			public void run() {
				internalDownloadVideo();
			}
		}).start();
	}

	/**Unregister receiver
	 */
	public void destroyReferences() {
		listener = null;

		if (context != null) {
			try {
	        	// Throws IllegalArgumentException if the receiver is not registered; that
	        	// exception is logged.
	        	context.unregisterReceiver(onComplete);
	        } catch (IllegalArgumentException e) {      // is thrown if receiver was already unregistered.
	        	Logger.log(VideoPrefetcher.class.getName(), LogLevel.ERROR, e.toString());
	        }
		}

		// After this, ds, dlManager and context are null, so the instance cannot run another
		// session.
		ds.closeDatabase();
		ds = null;
		dlManager = null;
		context = null;
	}
}
