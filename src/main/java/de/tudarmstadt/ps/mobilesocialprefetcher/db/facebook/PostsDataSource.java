package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook;

import android.content.ContentValues;
import android.database.Cursor;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Post;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.VideoPublisherStatistic;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.VideoStatistic;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching.BaseUrlBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Hashing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data source for the POSTS table. Rows are keyed by the salted hash of the post id, and
 * server_synced marks whether a row has been uploaded.
 */
public class PostsDataSource extends FacebookDataSource {

	private static final String TAG = PostsDataSource.class.getName();

	/**
	 * Constructor
	 */
	public PostsDataSource(IDbConnection dbHelper) {
		super(dbHelper);
	}

	@Override
	public String getTableName() {
		return "POSTS";
	}

	@Override
	public boolean allEntriesSynced() {
		// An empty table counts as fully synced.
		Cursor c = database.query("POSTS", null, "server_synced" + " = 0", null, null, null, null);
		int amountUnsynced = c.getCount();
		c.close();
		return amountUnsynced == 0;
	}

	/**
	 * Saves a post to the relational database if it is not already present
	 * or updates the existing post if the post was updated.
	 * @param post the post object which will be inserted in the relational database
	 */
	public void savePost(Post post) {
		savePost(post, false);
	}

	/**
	 * Writes only when the hashed id is absent or its comment or like count changed, so an
	 * unchanged post causes no write. The public overload always passes false, so every new or
	 * changed row is queued for upload again.
	 */
	private void savePost(Post post, Boolean syncedToServer) {
		Boolean postExistsAlready = idExists(Hashing.getSaltedHash(post.getPost_id()));

		// This is false when no row exists, so a new post always takes the insert path.
		Boolean postWasUpdated = postUpdated(post);

		if (!postExistsAlready || postWasUpdated) {
			// new post or a post which was updated, insert in to database
			ContentValues values = new ContentValues();
			// The stored id is the salted hash, not the raw post id, so every lookup on "id" must
			// hash the same way.
			values.put("id", Hashing.getSaltedHash(post.getPost_id()));
			values.put("videoid", post.getVideoId());
			values.put("message", post.getMessage());
			values.put("created_time", post.getCreated_time());
			values.put("actor_id", post.getActor_id());
			values.put("type", post.getType());
			values.put("url", post.getUrl());
			values.put("name", post.getName());
			values.put("likes", post.getLikes());
			values.put("friend_likes", post.getFriendLikes());
			values.put("comments", post.getComments());
			values.put("friend_comments", post.getFriendComments());
			values.put("server_synced", syncedToServer);

			// insert videopost if not exists
			// update videopost if exists but was updated
			if (postExistsAlready && postWasUpdated) {
				String filterStr = "id=" + "\"" + Hashing.getSaltedHash(post.getPost_id()) + "\"";
				database.update("POSTS", values, filterStr, null);
				Logger.log(TAG, LogLevel.INFO, "Video post got updated: " + post.getUrl());
			} else if (!postExistsAlready) {
				database.insert("POSTS", null, values);
				Logger.log(TAG, LogLevel.INFO, "New Video inserted: " + post.getUrl());
			}
		}
	}

	/**
	 * Check if the video post was updated (if comment or like value changed)
	 * @param post the updated post
	 * @return true if updated otherwise false
	 */
	private boolean postUpdated(Post post) {
		// Only comments and likes are compared. A change to message, url or the friend counts
		// alone does not count as an update.
		boolean updated = false;

		Cursor c = database.query("POSTS", new String[]{"comments", "likes"},
				"id = ?", new String[]{Hashing.getSaltedHash(post.getPost_id())}, null, null, null);
		if (c.moveToFirst()) {
			Boolean commentsChanged = c.getInt(0) != post.getComments();
			Boolean likesChanged = c.getInt(1) != post.getLikes();
			c.close();
			if (commentsChanged || likesChanged)
				updated = true;
		} else c.close();

		return updated;
	}

	/**
	 * Check if post id / video post exists in database to provide upsert functionality
	 * @param id the id of the post
	 * @return returns if id already exists or not
	 */
	public Boolean idExists(String id) {
		String query = "select count(*) from posts where id= ?";
		Cursor c = database.rawQuery(query, new String[]{id});

		try {
			if (c.moveToFirst()) {
				return (c.getInt(0) > 0);
			} else {
				return false;
			}
		} finally {
			c.close();
		}
	}

	@Override
	public JSONObject getUnsyncedRows() {
		// At most 200 rows go into one batch, and rows with a null url are skipped but stay
		// unsynced. With no qualifying row the result is an empty object without a "POSTS" key.
		Cursor c = database.query("POSTS", null, "server_synced"
				+ " = 0", null, null, null, null);
		JSONArray array = new JSONArray();
		JSONObject json = null;
		JSONObject object = null;
		boolean arrayEmpty = true;
		while (c.moveToNext()) {
			// at most 200 rows per upload
			if (array.length() < MAX_JSON_SIZE) {
				try {
					json = new JSONObject();
					String url = c.getString(c
							.getColumnIndex("url"));
					if (url != null) {
						arrayEmpty = false;
						// The url is reduced to its base form and the actor id is hashed before
						// leaving the device.
						json.put("url", BaseUrlBuilder.getBaseUrl(url));
						json.put("actor_id", Hashing.getSaltedHash(c.getString(c
								.getColumnIndex("actor_id"))));
						json.put("comments", c.getString(c
								.getColumnIndex("comments")));
						json.put("created", c.getString(c
								.getColumnIndex("created_time")));
						json.put("comments_friends", c
								.getString(c
										.getColumnIndex("friend_comments")));
						json.put("likes_friends", c.getString(c
								.getColumnIndex("friend_likes")));
						// post_id carries the stored hashed id, which is the value setDataSynced
						// expects back.
						json.put("post_id", c.getString(c
								.getColumnIndex("id")));
						json.put("likes", c.getString(c
								.getColumnIndex("likes")));
						array.put(json);
					}
				} catch (JSONException e) {
					Logger.log(PostsDataSource.class.getName(), LogLevel.ERROR,
							e.toString());
				}
			}
		}
		c.close();
		object = new JSONObject();
		if (!arrayEmpty) {
			try {
				object.put("POSTS", array);
			} catch (JSONException e) {
				Logger.log(PostsDataSource.class.getName(), LogLevel.ERROR,
						e.toString());
			}
		}
		return object;
	}

	@Override
	public void setDataSynced(String postID) {
		ContentValues cv = new ContentValues();
		cv.put("server_synced", 1);
		database.update("POSTS", cv, "id" + "=?", new String[] { postID });

	}

	public void deleteTable() {
		database.delete("POSTS", null, null);
	}

	/**
	 * This function gets the Post's row id (long), as deletePost takes it, from the Video id.
	 * @param videoId the video id of the post
	 * @return Will return the row id or -1 if not found
	 */
	public long getPostIdFromVideoId(String videoId){
		// Returns -1 when no row matches. With several matches only the first is used.
		long postId = -1;
		String query = "SELECT " + "rowid" + " from " + "POSTS" +
				" WHERE " + "videoid" + " = ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(videoId) });
		if (cursor != null && cursor.moveToFirst()) {
			postId = cursor.getLong(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return postId;
	}

	/**
	 * Delete a video post from the posts database table
	 * @param rowId the id of the video post to be deleted from the db
	 * @return true if success otherwise false
	 */
	public boolean deletePost(long rowId) {
		return database.delete("POSTS", "rowid" + " = ?",
				new String[] { String.valueOf(rowId) }) > 0;
	}

	/**
	 * Get the number of videos per day for each day timestamp
	 * @param timestampsInMillis the timestamps in milliseconds to retrive randge
	 * @return A list of VideoStatistic which contains the count of videos per day
	 */
	public List<VideoStatistic> getPostCountPerDay(long[] timestampsInMillis)  {
		List<VideoStatistic> result = new ArrayList<VideoStatistic>();
		for (long time : timestampsInMillis) {
			// The seconds value is compared with the Unix time of the start of each post's day
			// (SQLite date() works in UTC), so it only matches when it falls exactly on a day
			// start. For example, 86400000 ms becomes 86400, which matches posts created on
			// 02-01-1970.
			long unix_ts = time/1000L;
			String query = "SELECT strftime('%d-%m-%Y',"+ "created_time" +") AS videoday, COUNT(*), " +
					"strftime('%s',date("+ "created_time"+"))" +
					" FROM "+ "POSTS" + " WHERE " + unix_ts +
					" - strftime('%s',date("+ "created_time"+")) = 0 GROUP BY strftime('%d-%m-%Y'," +
					"date("+
					"created_time" +
					"))";
			Cursor cursor = database.rawQuery(query, null);
			// A day without posts still gets an entry, built from the raw millisecond value with
			// count 0.
			if (cursor.getCount() == 0) {
				cursor.close();
				result.add(new VideoStatistic(time, 0));
				continue;
			}

			if (cursor.moveToFirst()) {
				do {
					result.add(new VideoStatistic(cursor.getString(0), cursor.getInt(1)));
				} while (cursor.moveToNext());
			}

			cursor.close();
		}
		// Entries are reordered by VideoStatistic's own ordering, not kept in input order.
		Collections.sort(result);
		return result;
	}

	/**
	 * Get the top 10 video publishers which added most videos to the feed
	 * @return a list of VideoPublisherStatistic which contains the actor id and the number of videos published
	 */
	public List<VideoPublisherStatistic> getNumberOfVideosGroupedByActorId() {
		List<VideoPublisherStatistic> result = new ArrayList<VideoPublisherStatistic>();
		// The query keeps the ten actors with the most rows, and the following sort applies
		// VideoPublisherStatistic's own ordering to those ten.
		String query = String.format("SELECT %s,COUNT(*) AS amount FROM %s GROUP BY %s ORDER BY amount DESC LIMIT 10", "actor_id", "POSTS", "actor_id");
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				result.add(new VideoPublisherStatistic(cursor.getString(0), cursor.getInt(1)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		Collections.sort(result);
		return result;
	}

	/**
	 * Validate all posts in the posts table. Check if the entries are valid.
	 * @return true if all entries are valid otherwise false
	 */
	@SuppressWarnings("unused")
	public boolean validatePosts(){
		// Stops at the first row with an empty string column or a negative number column. An empty
		// table counts as valid.
		boolean areValid = true;
		Cursor cursor = database.query("POSTS",null,null,null,null,null,null);
		if (cursor.moveToFirst()) {
			do {
				//check id column
				if(!isValid(cursor.getString(cursor.getColumnIndex("id")))){
					areValid = false;
					break;
				}
				//check videoid column
				if(! isValid(cursor.getString(cursor.getColumnIndex("videoid")))){
					areValid = false;
					break;
				}
				//check created_time column
				if(! isValid(cursor.getLong(cursor.getColumnIndex("created_time")))){
					areValid = false;
					break;
				}
				//check url column
				if(! isValid(cursor.getString(cursor.getColumnIndex("url")))){
					areValid = false;
					break;
				}

				//check actor_id column
				if(! isValid(cursor.getLong(cursor.getColumnIndex("actor_id")))){
					areValid = false;
					break;
				}
				//check likes column
				if(! isValid(cursor.getLong(cursor.getColumnIndex("likes")))){
					areValid = false;
					break;
				}
				//check comments column
				if(! isValid(cursor.getLong(cursor.getColumnIndex("comments")))){
					areValid = false;
					break;
				}
				//if entry is not valid stop loop and return
			}while (cursor.moveToNext());
		}
		cursor.close();
		return areValid;
	}

	/**
	 * Checks if string is null or empty
	 */
	private boolean isValid(String data){
		return (data != null && ! data.equals(""));
	}

	/**
	 * Checks if value is not less than zero
	 */
	private boolean isValid(long data){
		return (data >= 0L);
	}
}
