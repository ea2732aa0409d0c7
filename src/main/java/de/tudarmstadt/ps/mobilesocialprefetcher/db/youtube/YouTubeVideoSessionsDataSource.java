/*
 * Records video playback sessions in the videosessions table and turns them into JSON for syncing.
 * insertNewSession adds an OPEN row with a begin time, and updateSessionClose later marks that row
 * CLOSED with an end time. Both writes set the timestamp column, and defineQuery uses that column
 * to pick the rows newer than lastTimeStamp. getUnsyncedRows then adds the hashed device and
 * installation ids to every row that onCursorPositionChanged has mapped.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube;

import android.content.ContentValues;
import android.database.Cursor;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IVideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching.BaseUrlBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DateTimeUtil;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Time;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeVideoSessionsDataSource extends YouTubeDataSource implements IVideoSessionsDataSource {

	private static final String SESSION_STATUS_OPEN = "OPEN";
	private static final String SESSION_STATUS_CLOSED = "CLOSED";

	private String hashedInstallationId;
	private String hashedDeviceId;

	public YouTubeVideoSessionsDataSource(IDbConnection dbHelper, long lastTimeStamp, String hashedDeviceId, String hashedInstallationId) {
		super(dbHelper, lastTimeStamp);
		this.hashedDeviceId = hashedDeviceId;
		this.hashedInstallationId = hashedInstallationId;
	}

	@Override
	public int insertNewSession(String videoBaseUrl) {
		ContentValues cv = new ContentValues();
		cv.put(YouTubeDbConnection.COLUMN_BASE_URL, videoBaseUrl);
		cv.put(YouTubeDbConnection.COLUMN_STATUS, SESSION_STATUS_OPEN);
		cv.put(YouTubeDbConnection.COLUMN_TIMESTAMP_BEGIN, Time.getCurrentDateTime());
		cv.put(YouTubeDbConnection.COLUMN_TIMESTAMP, DateTimeUtil.getTimestamp());
		// Returns the new _id, which callers later pass to updateSessionClose.
		// SQLiteDatabase.insert returns -1 on failure, so -1 means no session was stored.
		return (int)database.insert(YouTubeDbConnection.TABLE_VIDEO_SESSIONS, null, cv);
	}

	@Override
	public void updateSessionClose(int sessionId) {
		ContentValues cv = new ContentValues();
		cv.put(YouTubeDbConnection.COLUMN_STATUS, SESSION_STATUS_CLOSED);
		cv.put(YouTubeDbConnection.COLUMN_TIMESTAMP_END, Time.getCurrentDateTime());
		// Refreshing the timestamp makes the closed session newer than lastTimeStamp again, so it
		// is synced a second time with its end time and CLOSED status. An id that matches no row
		// updates nothing, and no error is raised.
		cv.put(YouTubeDbConnection.COLUMN_TIMESTAMP, DateTimeUtil.getTimestamp());
		database.update(YouTubeDbConnection.TABLE_VIDEO_SESSIONS, cv, "_id=" + sessionId, null);
	}

	@Override
	public Cursor getVideoSessionById(int sessionId) {
		Cursor cursor =
			database.query(
				YouTubeDbConnection.TABLE_VIDEO_SESSIONS,
				null,
				YouTubeDbConnection.COLUMN_UNIQUE_ID + " = " + String.valueOf(sessionId),
				null,
				null,
				null,
				null
		);
		// If a row exists, the cursor is left on it; an empty cursor stays before the first row.
		// Either way the caller owns the cursor and must close it.
		if (cursor.getCount() > 0) {
        	cursor.moveToFirst();
        }
        return cursor;
	}

	@Override
	protected int defineTimestampKeyRes() {
		return R.string.videosessions_timestamp;
	}

	@Override
	protected String defineKey() {
		return YouTubeDbConnection.TABLE_VIDEO_SESSIONS;
	}

	@Override
	protected String defineQuery() {
		// The comparison is strict, so with lastTimeStamp 100, a row stamped exactly 100 is not
		// returned again. Ascending order puts the newest row last.
		return "SELECT * FROM " + YouTubeDbConnection.TABLE_VIDEO_SESSIONS +
				" WHERE " + YouTubeDbConnection.COLUMN_TIMESTAMP +
				" > " + lastTimeStamp +	" ORDER BY " + YouTubeDbConnection.COLUMN_TIMESTAMP;
	}

	@Override
	public JSONObject getUnsyncedRows() {

		JSONObject jsonObject = super.getUnsyncedRows();

		// When there are no rows under the table key, the object is returned unchanged.
		if (jsonObject.has(defineKey())) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray(defineKey());
				// If a JSONException occurs partway through, the rows before it keep their added
				// ids and the later rows get none.
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject json = jsonArray.getJSONObject(i);
					json.put("device_id", hashedDeviceId);
					json.put("installation_id", hashedInstallationId);
				}
			} catch (JSONException e) {
				Logger.log(YouTubeVideoSessionsDataSource.class.getName(), LogLevel.ERROR, e.toString());
			}
		}

		return jsonObject;

	}

    // DataSource implementation

	@Override
	protected int getColumnIndexForTimestamp(Cursor cursor) {
		return cursor.getColumnIndex(YouTubeDbConnection.COLUMN_TIMESTAMP);
	}

	@Override
	protected JSONObject onCursorPositionChanged(Cursor c) throws JSONException {
		JSONObject json = new JSONObject();
        // In org.json, putting a null value leaves the key absent. An OPEN session has no end
        // time, so "end" is missing until the fill calls below add it.
        json.put("url", BaseUrlBuilder.getBaseUrl(c.getString(c.getColumnIndex(YouTubeDbConnection.COLUMN_BASE_URL))));
        json.put("session_id", c.getString(c.getColumnIndex(YouTubeDbConnection.COLUMN_UNIQUE_ID)));
        json.put("start", c.getString(c.getColumnIndex(YouTubeDbConnection.COLUMN_TIMESTAMP_BEGIN)));
        json.put("end", c.getString(c.getColumnIndex(YouTubeDbConnection.COLUMN_TIMESTAMP_END)));
        json.put("status", c.getString(c.getColumnIndex(YouTubeDbConnection.COLUMN_STATUS)));
        // These calls ensure that "start", "end" and "status" are always present, as empty strings
        // when the column was null.
        fillWithDefaultValuesIfEmpty(json, "start");
        fillWithDefaultValuesIfEmpty(json, "end");
        fillWithDefaultValuesIfEmpty(json, "status");
        return json;
	}

	private void fillWithDefaultValuesIfEmpty(JSONObject jsonObject, String key) {
		// Only checks whether the key is present; a key that already holds an empty string is left
		// as it is.
		if (!jsonObject.has(key)) {
			try {
				jsonObject.put(key, "");
			} catch (JSONException e) {
				Logger.log(YouTubeVideoSessionsDataSource.class.getName(), LogLevel.ERROR, e.toString());
			}
		}
	}

}
