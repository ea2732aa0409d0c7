package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook;

import android.content.ContentValues;
import android.database.Cursor;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IVideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.VideoStatistic;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching.BaseUrlBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for accessing the VIDEO_SESSIONS table in the
 * database
 * 
 */
public class VideoSessionsDataSource extends FacebookDataSource implements IVideoSessionsDataSource {

	/**
	 * A session row is OPEN from insertNewSession until updateSessionClose sets it to CLOSED.
	 */
	private static final String SESSION_STATUS_OPEN = "OPEN";
	private static final String SESSION_STATUS_CLOSED = "CLOSED";

	/**
	 * default constructor
	 * 
	 * @param dbHelper
	 *            interface to database helper
	 */
	public VideoSessionsDataSource(final IDbConnection dbHelper) {
		super(dbHelper);
	}

	@Override
	public String getTableName() {
		return "VIDEO_SESSIONS";
	}

	@Override
	public boolean allEntriesSynced() {
		Cursor c = database.query("VIDEO_SESSIONS", null,
		        "synced_with_server = 0", null, null, null, null);

		int amountUnsynced = c.getCount();
		c.close();

		return amountUnsynced == 0;
	}

	/**
	 * creates a new session db entry with status open
	 * 
	 * @param videoBaseUrl
	 *            base url of the video
	 * @return row id of the inserted session
	 */
	@Override
	public int insertNewSession(String videoBaseUrl) {
		ContentValues cv = new ContentValues();
		cv.put("base_url", videoBaseUrl);
		cv.put("status", SESSION_STATUS_OPEN);
		cv.put("timestamp_begin", Time.getCurrentDateTime());
		cv.put("synced_with_server", "0");
		// The new row id is narrowed to int. This is the id later passed to updateSessionClose,
		// getVideoSessionById and the trace events.
		return (int) database.insert("VIDEO_SESSIONS", null, cv);
	}

	/**
	 * update the session after it was closed
	 * 
	 * @param sessionId
	 *            current session id
	 */
	@Override
	public void updateSessionClose(int sessionId) {
		ContentValues cv = new ContentValues();
		cv.put("status", SESSION_STATUS_CLOSED);
		cv.put("timestamp_end", Time.getCurrentDateTime());
		// The flag is reset to 0 so that a session already sent while open is sent again with its
		// end time and CLOSED status.
		cv.put("synced_with_server", "0");
		database.update("VIDEO_SESSIONS", cv, "id="
		        + sessionId, null);
	}

	@Override
	public Cursor getVideoSessionById(int sessionId) {

		Cursor cursor = database.query("VIDEO_SESSIONS", null, "id"
		        + " = " + String.valueOf(sessionId), null, null, null, null);
		// When a match exists, the cursor is left on the first row so callers can read it
		// directly. The caller must close it.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
		}
		return cursor;

	}

	@Override
	public void setDataSynced(String postID) {
		// inserted on server, update affected row
		ContentValues cv = new ContentValues();
		cv.put("synced_with_server", 1);

		database.update("VIDEO_SESSIONS", cv, "id=?",
		        new String[] { postID });

	}

	@Override
	public JSONObject getUnsyncedRows() {
		Cursor c = database.query("VIDEO_SESSIONS", null,
		        "synced_with_server = 0", null, null, null, null);

		JSONArray array = new JSONArray();
		// if we have entries that should be synced to server, then this is
		// set to false
		boolean arrayEmpty = true;
		while (c.moveToNext() && array.length() < MAX_JSON_SIZE) {

			arrayEmpty = false;

			try {
				JSONObject json = new JSONObject();
				json.put("url", BaseUrlBuilder.getBaseUrl(c.getString(c
				        .getColumnIndex("base_url"))));
				json.put("session_id",
				        c.getString(c.getColumnIndex("id")));
				json.put("start",
				        c.getString(c.getColumnIndex("timestamp_begin")));
				// A session that is still open has no end time yet, so this put leaves the "end"
				// key out.
				json.put("end",
				        c.getString(c.getColumnIndex("timestamp_end")));
				json.put("status",
				        c.getString(c.getColumnIndex("status")));

				array.put(json);
			} catch (JSONException e) {
				Logger.log(VideoSessionsDataSource.class.getName(), LogLevel.ERROR, e.toString());
			}
		}

		c.close();

		JSONObject object = new JSONObject();
		// add the array to the object
		// if array is empty, we return an object without elements
		// for that we check if arrayEmpty is false and only then add the data
		// to object
		if (!arrayEmpty) {
			try {
				object.put("VIDEO_SESSIONS", array);
			} catch (JSONException e) {
				Logger.log(VideoSessionsDataSource.class.getName(), LogLevel.ERROR, e.toString());
			}
		}

		return object;
	}

	public void deleteTable() {
		database.delete("VIDEO_SESSIONS", null, null);
	}

	/**
	 * retrieves amount of sessions for each of the given days
	 * 
	 * @param timestampsInMillis
	 *            timestamps of the days to count sessions for
	 * @return list of amount of sessions per day, sorted
	 */
	public List<VideoStatistic> getSessionCountPerDay(long[] timestampsInMillis) {

		List<VideoStatistic> result = new ArrayList<VideoStatistic>();
		// Each input must be midnight UTC in milliseconds, because the WHERE clause compares it
		// with the start of the row's date in seconds. For example, 86,400,000 ms becomes 86,400
		// s, which matches sessions begun on 1970-01-02. Any other time of day matches nothing and
		// yields 0.
		for (long time : timestampsInMillis) {
			// convert milliseconds to seconds
			long unix_ts = time / 1000;
			// as sqlite cannot handle unix timestamps in milliseconds directly
			// we must convert it before to seconds
			String query = "SELECT strftime('%d-%m-%Y',timestamp_begin) AS videoday, COUNT(*), strftime('%s',date(timestamp_begin)) FROM VIDEO_SESSIONS "
			        + "WHERE " + unix_ts + " - strftime('%s',date(timestamp_begin)) = 0 "
			        + "GROUP BY strftime('%d-%m-%Y',date(timestamp_begin))";
			// The WHERE clause pins a single calendar date, so the grouped result has at most one
			// row.
			Cursor cursor = database.rawQuery(query, null);
			if (cursor.getCount() == 0) {
				cursor.close();
				// Days without sessions still get an entry, built from the millisecond timestamp.
				// Days with sessions are built from the 'dd-mm-yyyy' string instead.
				result.add(new VideoStatistic(time, 0));
			} else {
				if (cursor.moveToFirst()) {
					do {
						result.add(new VideoStatistic(cursor.getString(0), cursor.getInt(1)));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		// The list is ordered by VideoStatistic's own natural ordering, not by the order of the
		// input timestamps.
		Collections.sort(result);
		return result;
	}
}
