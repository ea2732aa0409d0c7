package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching.BaseUrlBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Time;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data source for the PREFETCHED_VIDEOS table. It holds one row per distinct link, with a status
 * from prefetchedVideoStatusEnum, a retry counter and a file URI pointing to "<rowID>.mp4" in the
 * storage folder. synced_with_server marks rows already uploaded.
 */
@SuppressLint("DefaultLocale")
public class PrefetchedVideosDataSource extends FacebookDataSource implements
		IPrefetchedVideosDataSource {

	/**
	 * Statuses are stored by name. SQL in this class compares against literals such as
	 * 'SUCCESSFUL', 'IN_PROGRESS', 'ERROR' and 'FAILED', so renaming a constant breaks those
	 * filters.
	 */
	public enum prefetchedVideoStatusEnum {
		NOT_PREFETCHED, IN_PROGRESS, SUCCESSFUL, ERROR, FAILED, PREFETCHED_AND_DELETED
	}

	/**
	 * Constructor
	 */
	public PrefetchedVideosDataSource(IDbConnection dbHelper) {
		super(dbHelper);
	}

	/**
	 * Get Prefetched video file last modified time from the given video id
	 *
	 * @param id the id of the video to get the last modified time
	 * @return the last modified time of the file or 0 if there is no file
	 */
	public long getPrefetchedVideoFileLastModifiedTime(String id) {
		// Returns 0 when there is no row, the file column is empty, or the file is missing from
		// storage.
		long lastModified = 0;

		//build query
		String columns[] = { "file" };
		String filter = "id" + " = " + id;

		//execute query
		Cursor cursor = database.query("PREFETCHED_VIDEOS",columns,
				filter,null,null,null,null);

		//get last modified time from file
		if (cursor.moveToFirst()) {
			String strFile = cursor.getString(0);
			//check if file cursor is empty
			if((strFile != null) && !strFile.trim().equals("")){
				File file = new File(Uri.parse(strFile).getPath());
				if (file.exists())
					lastModified = file.lastModified();
			}
		}
		cursor.close();
		return lastModified;
	}

	@Override
	public String getTableName() {
		return "PREFETCHED_VIDEOS";
	}

	@Override
	public boolean allEntriesSynced() {
		Cursor c = database.query("PREFETCHED_VIDEOS", null, "synced_with_server" + " = 0", null, null, null, null);
		int amountUnsynced = c.getCount();
		c.close();
		return amountUnsynced == 0;
	}

	/**
	 * Save a video row into prefetched_videos table
	 * @param video the video which should be added
	 * @param priority the priority of the video
	 * @return true if success false if video exists already
	 */
	@Override
	public boolean saveNewVideoRow(Video video, int priority) {
		//log insertion info
		Logger.log(getClass().getName(), LogLevel.INFO, "Saving: " + video.getLink());

		boolean videoInserted = false;

		//check if video link already exists
		if (!videoExists(video.getLink())) {
			// Duplicates are detected by link, not by video id. A new row starts as NOT_PREFETCHED
			// with zero retries and unsynced.
			ContentValues cv = new ContentValues();

			// insert column values
			cv.put("videoid", video.getVideoId());
			cv.put("link", video.getLink());
			cv.put("priority", priority);
			cv.put("status",prefetchedVideoStatusEnum.NOT_PREFETCHED.toString());
			cv.put("retry_counter", "0");
			cv.put("synced_with_server", "0");
			cv.put("prefetched_timestamp",
					Time.getCurrentDateTime());

			// insert new row in the table
			database.insert("PREFETCHED_VIDEOS", null, cv);
			Logger.log(getClass().getName(), LogLevel.INFO, "One row inserted.");
			cv.clear();
			videoInserted = true;

		}else{
			Logger.log(getClass().getName(), LogLevel.INFO, "Video already exists. Nothing inserted.");
		}
		return videoInserted;
	}

	/**
	 * Delete video rows in PREFETCHED_VIDEOS table matching the where clause.
	 * @param whereClause the where clause to be use for delete query
	 * @param whereArgs the where args array to be used by the where clause
	 */
	@Override
	public void removeVideoRow(String whereClause, String[] whereArgs) {
		int result = database.delete("PREFETCHED_VIDEOS", whereClause,
				whereArgs);
		Logger.log(getClass().getName(), LogLevel.INFO, "Table deleted: "
				+ result + " rows.");
	}

	/**
	 * Deletes a already prefetched video from the local storage and updates the
	 * status of the prefetched video in db
	 * @param objectID is the id of the video placed in local storage for playback
	 * @param storageDirectory directory of the video
	 * @return true if update was successful false if not
	 */
	@Override
	public boolean deleteVideo(String objectID, String storageDirectory) {
		// Each video id maps to the file name "<id>.mp4". The first matching video is marked
		// PREFETCHED_AND_DELETED, and that status change also removes the file.
		LinkedList<Video> videos = getVideos();
		for(Video video: videos) {
			int videoID = video.getId();
			if(objectID.equals(videoID + ".mp4")) {
				String videoTitle = video.getTitle();
				updatePrefetchedVideo(String.valueOf(videoID), storageDirectory, videoTitle, prefetchedVideoStatusEnum.PREFETCHED_AND_DELETED.toString());
				return true;
			}
		}
		return false;
	}

	/**
	 * gets local path of a video copy
	 *
	 * @param postID the video id of the post
	 * @return the file uri of the successfully prefetched video or null
	 */
	@Override
	public String getPrefetchedVideoUri(String postID) {
		String videoUrl = null;
		// The argument is matched against the videoid column. Only a SUCCESSFUL row yields a path;
		// any other status, or no row, gives null.
		String query = "SELECT p.file FROM " + "PREFETCHED_VIDEOS"
				+ " p WHERE p." + "videoid" + " = ?"
				+ " AND p." + "status"
				+ " = 'SUCCESSFUL'";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(postID) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				videoUrl = cursor.getString(0);
			}
			cursor.close();
		}
		return videoUrl;
	}

	/**
	 * Validates that video status in DB is Successful
	 *
	 * @param rowID
	 *            : video row ID in DB
	 */

	@Override
	public boolean isVideoStatusSuccessful(String rowID) {
		String query = "SELECT status FROM " + "PREFETCHED_VIDEOS"
				+ " WHERE id = " + rowID;
		Cursor cursor = database.rawQuery(query, null);
		// Stays false when the row is missing or its status is null.
		boolean videoIsSuccessful = false;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					String status = cursor.getString(0);
					if (status != null) {
						if (status
								.equals(prefetchedVideoStatusEnum.SUCCESSFUL
									.toString())) {
							videoIsSuccessful = true;
						} else {
							videoIsSuccessful = false;
						}
					}
				}
			}
			cursor.close();
		}
		return videoIsSuccessful;
	}

	/**
	 * Query video with status not prefetched
	 *
	 * @return Cursor of not prefetched videos
	 */
	@Override
	public Cursor queryAllNotPrefetchedVideos() {
		// Ordered by ascending priority, so lower values come first.
		return queryVideoWithStatus(
				prefetchedVideoStatusEnum.NOT_PREFETCHED.toString(),
				"priority");
	}

	/**
	 * Query video with status successful
	 *
	 * @return Cursor of prefetched videos
	 */
	@Override
	public Cursor queryAllPrefetchedVideos() {
		return queryVideoWithStatus(prefetchedVideoStatusEnum.SUCCESSFUL.toString());
	}

	/**
	 * Queries all videos from the database
	 *
	 * @return all videos in the prefetched videos database
	 */
	@Override
	public Cursor queryAllVideos() {
		return queryVideoWithStatus("ALL");
	}

	/**
	 * Query video with given status
	 *
	 * @param videoStatus
	 *            "Status of video to be queried"
	 * @return Cursor of videos with given status
	 */
	private Cursor queryVideoWithStatus(String videoStatus) {
		return queryVideoWithStatus(videoStatus, null);
	}

	/**
	 * Query video with given status by given order
	 *
	 * @param videoStatus
	 *            "Status of video to be queried"
	 * @param orderBy
	 *            "order of query result"
	 * @return Cursor of videos with given status
	 */
	private Cursor queryVideoWithStatus(String videoStatus, String orderBy) {
		// The status "ALL" removes the filter. The caller owns the returned cursor and must close
		// it.
		String columns[] = { "id", "link",
				"priority", "status",
				"title", "videoid" };
		// build filter
		String filter = videoStatus.equals("ALL") ? null : "status"
				+ "= '" + videoStatus + "'";

		// execute query
		Cursor cursor = database.query("PREFETCHED_VIDEOS", columns,
				filter, null, null, null, orderBy);
		Logger.log(getClass().getName(), LogLevel.INFO, "query (Status="
				+ videoStatus + ") returned: " + cursor.getCount() + " rows");
		return cursor;
	}

	/**
	 * Get uri and title of a prefetched video by link as entry
	 *
	 * @param videoLink
	 *            "the video link string"
	 * @return Video the prefetched video with its properties
	 */
	@Override
	public Video queryPrefetchedVideo(String videoLink) {
		Video video = null;

		// build query
		String columns[] = { "file", "title" };
		String filter = "status" + "= 'SUCCESSFUL' AND "
				+ "link" + "= ?";
		Cursor cursor = database.query("PREFETCHED_VIDEOS", columns,
				filter, new String[] { String.valueOf(videoLink) }, null, null, null);
		// With several matching rows only the first is used. Returns null when no successful copy
		// exists for the link.
		if (cursor.getCount() > 0) {
			// if result is exist
			cursor.moveToFirst();
			String uriFile = cursor.getString(cursor
					.getColumnIndex("file"));
			String videoTitle = cursor.getString(cursor.getColumnIndex("title"));
			// create a prefetched video object
			video = new Video(videoLink, uriFile, videoTitle, 0);
		}
		cursor.close();
		return video;
	}

	/**
	 * Updates tables with the details of prefetch completion
	 * @param rowID the id of the db entry to be updated in db
	 * @param folder_path the path of the video
	 * @param videoTitle the video title
	 * @param status status of the video
	 */
	@Override
	public void updatePrefetchedVideo(String rowID, String folder_path, String videoTitle, String status) {
		// create container for value pairs
		ContentValues cv = new ContentValues();

		// if video is not prefetched (due to error, fail)
		if (status.equals(prefetchedVideoStatusEnum.FAILED
				.toString())
				|| status
						.equals(prefetchedVideoStatusEnum.ERROR
								.toString())) {

			// rowID must name an existing row, because the counter is read from the first result
			// without a check. A counter of 0 to 4 is raised by one and the row is re-queued; at 5
			// the row becomes FAILED. For example, five failures take the counter from 0 to 5 with
			// a re-queue each time, and the sixth leaves the row FAILED. It stays FAILED because
			// the refurbish methods only reset rows below 5.
			String tableColumns[] = { "retry_counter" };
			String filter = "id" + "= '" + rowID
					+ "'";

			// execute query
			Cursor cursor = database.query("PREFETCHED_VIDEOS",
					tableColumns, filter, null, null, null, null);

			// get retry count
			cursor.moveToFirst();
			// The counter is parsed from its string value ("0" on insert), so a non-numeric value
			// throws.
			int retry = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("retry_counter")));
			if (retry <= 4) {
				// put new retry number and state in the container
				retry++;
				status = prefetchedVideoStatusEnum.NOT_PREFETCHED
						.toString();
				cv.put("status", status);
				cv.put("retry_counter", retry);
			} else {
				// retries exhausted, mark as failed
				status = prefetchedVideoStatusEnum.FAILED.toString();
				cv.put("status", status);
			}

			File videoPath;
			videoPath = new File(folder_path + "/" + rowID + ".mp4");
			if (videoPath.exists()) {
				videoPath.delete();
			}
			cursor.close();
		}else{
			//Put null or entry in "file" column
			cv.put("status", status);
			cv.put("file",
					status.equals("SUCCESSFUL") ? "file://"
							+ folder_path + "/" + rowID + ".mp4" : null);
		}
		// put videoTitle , state prefetched and sync state in the container
		cv.put("title", videoTitle);

		// Every status change refreshes the timestamp and resets the sync flag, so the row is
		// uploaded again.
		cv.put("prefetched_timestamp",
				Time.getCurrentDateTime());

		//mark row as not yet synced with the server
		cv.put("synced_with_server", "0");

		// update table according to given rowID
		database.update("PREFETCHED_VIDEOS", cv, "id" + "='" + rowID
				+ "'", null);
		// if not successful, remove file from folder
		if (!status.equals("SUCCESSFUL")) {
			// Any status other than SUCCESSFUL leaves no local file behind.
			File videoPath = new File(folder_path + "/" + rowID + ".mp4");
			if (videoPath.exists()) {
				videoPath.delete();
			}
		}
		// log info message
		Logger.log(getClass().getName(), LogLevel.INFO, "VideoRowId status: "
				+ rowID + " is updated to: " + status);
	}

	/**
	 * Puts downloads left in progress back to not prefetched.
	 */
	@Override
	public void refurbishInvalidInProgressDownloads() {
		// Rows left IN_PROGRESS are re-queued, and their retry counter is not changed.
		ContentValues cv = new ContentValues();
		//put status not-prefetched in the container
		cv.put("status",PrefetchedVideosDataSource.prefetchedVideoStatusEnum.NOT_PREFETCHED.toString());
		//update table in which the state of the video is in-progress (invalid)
		database.update("PREFETCHED_VIDEOS", cv
				, "status= 'IN_PROGRESS'", null);

	}

	/**
	 * Puts downloads in error state with less than 5 retries back to not prefetched.
	 */
	@Override
	public void refurbishInvalidInErrorDownloads() {
		// The limit of 5 matches the retry cap in updatePrefetchedVideo, so rows that have used
		// all retries stay as they are.
		ContentValues cv = new ContentValues();
		//put Not_Prefetched state in the container
		cv.put("status", PrefetchedVideosDataSource.prefetchedVideoStatusEnum.NOT_PREFETCHED.toString());

		//update table in which the state of the video is error (invalid)
		database.update("PREFETCHED_VIDEOS", cv
				, "status= 'ERROR' AND retry_counter < 5", null);
	}

	/**
	 * Puts failed downloads with less than 5 retries back to not prefetched.
	 */
	@Override
	public void refurbishInvalidFailedDownloads() {
		ContentValues cv = new ContentValues();
		//put Not_Prefetched state in the container
		cv.put("status", PrefetchedVideosDataSource.prefetchedVideoStatusEnum.NOT_PREFETCHED.toString());

		//update table in which the state of the video is failed (invalid)
		database.update("PREFETCHED_VIDEOS", cv
				, "status= 'FAILED' AND retry_counter < 5", null);
	}


	/**
	 * Check if a video with the given link exists in db
	 */
	@Override
	public boolean videoExists(String link) {
		boolean videoExist;

		String query = "select count(*) from PREFETCHED_VIDEOS where link= ?";
		Cursor c = database.rawQuery(query, new String[] { link });

		if (c.moveToFirst()) {
			videoExist = (c.getInt(0) > 0) ? true : false;
		} else {
			videoExist = false;
		}

		c.close();

		return videoExist;
	}

	@Override
	public LinkedList<Video> getVideos() {
		// Reads every row regardless of status. The row id and priority are parsed as integers, so
		// a non-numeric value throws NumberFormatException.
		Cursor c = queryAllVideos();
		LinkedList<Video> videos = new LinkedList<Video>();

		while (c.moveToNext()) {
			String videoRowID = c.getString(c.getColumnIndex("id"));
			String link = c.getString(c.getColumnIndex("link"));
			String priority = c.getString(c
					.getColumnIndex("priority"));
			String status = c.getString(c.getColumnIndex("status"));
			String title = c.getString(c.getColumnIndex("title"));

			Video video = new Video();
			video.setStatus(status);
			video.setLink(link);
			video.setId(Integer.parseInt(videoRowID));
			video.setTitle(title);
			video.setPriority(Integer.parseInt(priority));
			videos.add(video);
		}

		// close the cursor
		c.close();

		return videos;
	}

	@Override
	public JSONObject getUnsyncedRows() {
		// At most 200 rows go into one batch, and the rest remain unsynced for a later call. With
		// no unsynced row the result is an empty object without a "PREFETCHED_VIDEOS" key.
		Cursor c = database.query("PREFETCHED_VIDEOS", null, "synced_with_server"
				+ " = 0", null, null, null, null);
		JSONArray array = new JSONArray();
		JSONObject json = null;
		JSONObject object = null;
		boolean arrayEmpty = true;
		while (c.moveToNext()) {
			// at most 200 rows per upload
			if (array.length() < MAX_JSON_SIZE) {
				arrayEmpty = false;

				try {
					json = new JSONObject();
					json.put("url", BaseUrlBuilder.getBaseUrl(c.getString(c
							.getColumnIndex("link"))));
					json.put("status", c.getString(c
							.getColumnIndex("status")));
					json.put("priority", c.getString(c
							.getColumnIndex("priority")));
					json.put("created", c.getString(c
							.getColumnIndex("prefetched_timestamp")));
					// prefetched_id is the row id that setDataSynced expects back.
					json.put("prefetched_id", c.getString(c
							.getColumnIndex("id")));
					array.put(json);
				} catch (JSONException e) {
					Logger.log(PrefetchedVideosDataSource.class.getName(),
							LogLevel.ERROR, e.toString());
				}
			}
		}
		c.close();
		object = new JSONObject();
		if (!arrayEmpty) {
			try {
				object.put("PREFETCHED_VIDEOS", array);
			} catch (JSONException e) {
				Logger.log(PrefetchedVideosDataSource.class.getName(),
						LogLevel.ERROR, e.toString());
			}
		}
		return object;
	}

	/**
	 * Get the local copy of a prefetched video by its link
	 * @param postLink "the link of the post" is means the url of the video
	 * @return the video as a map which is prefetched and is stored in local storage
	 */
	@Override
	public Map<String,String> getLocalVideoCopy(String postLink) {
		// Returns null unless a SUCCESSFUL copy exists for the link; otherwise returns a map with
		// keys "uri" and "title".
		Video prefetchedvideo = queryPrefetchedVideo(postLink);
		Map<String,String> map = null;
		if(prefetchedvideo != null){
			map = new HashMap<String, String>(2);
			Logger.log(PrefetchedVideosDataSource.class.getName(),
					LogLevel.INFO, "Video was prefetched, playing local copy.");
			map.put("uri", prefetchedvideo.getFileName());
			map.put("title", prefetchedvideo.getTitle());

		}
		return map;
	}

	@Override
	public void setDataSynced(String postID) {
		ContentValues cv = new ContentValues();
		cv.put("synced_with_server", 1);
		database.update("PREFETCHED_VIDEOS", cv, "id" + "=?",
				new String[] { postID });

	}

	@Override
	public void deleteTable() {
		database.delete("PREFETCHED_VIDEOS", null, null);
	}
}
