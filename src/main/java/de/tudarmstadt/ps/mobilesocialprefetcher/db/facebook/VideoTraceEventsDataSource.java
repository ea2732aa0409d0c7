package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook;

import android.content.ContentValues;
import android.database.Cursor;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IVideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.SessionEvents;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Time;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for accessing the VIDEO_TRACE_EVENTS table in the database
 */
public class VideoTraceEventsDataSource extends FacebookDataSource implements
IVideoTraceEventsDataSource {

    /**
     * default constructor
     * 
     * @param dbHelper
     *            the helper class for getting a connection to write data
     */
    public VideoTraceEventsDataSource(final IDbConnection dbHelper) {
        super(dbHelper);
    }

    @Override
    public String getTableName() {
        return "VIDEO_TRACE_EVENTS";
    }

    @Override
    public boolean allEntriesSynced() {
        // Every row still flagged 0 counts; the cursor is used only for its row count and is
        // closed at once.
        Cursor c = database.query("VIDEO_TRACE_EVENTS", null,
                "synced_with_server = 0", null, null, null, null);
        int amountUnsynced = c.getCount();
        c.close();

        return amountUnsynced == 0;
    }

    /**
     * this method can be called if user opens a video
     * 
     * @param sessionId
     *            current session id
     * @param networkStatus
     *            current status of network
     */
    @Override
    public void insertSessionStartsEvent(int sessionId, String networkStatus) {
        // fill content values
        ContentValues cv = populateContentValues(sessionId,
                SessionEvents.SESSION_STARTS.toString(), -1, networkStatus);

        // write to database
        database.insert("VIDEO_TRACE_EVENTS", null, cv);
    }

    /**
     * called if use presses the play button
     * 
     * @param sessionId
     *            current session id of video
     * @param playbackPosition
     *            the current playback position of the player
     */
    @Override
    public void insertVideoPlayedEvent(int sessionId, int playbackPosition) {
        // fill content values
        ContentValues cv = populateContentValues(sessionId,
                SessionEvents.VIDEO_PLAYED.toString(), playbackPosition, null);

        // write to database
        database.insert("VIDEO_TRACE_EVENTS", null, cv);
    }

    /**
     * called if the user pauses the video
     * 
     * @param sessionId
     *            current session id of video
     * @param playbackPosition
     *            the current playback position of the player
     */
    @Override
    public void insertVideoPausedEvent(int sessionId, int playbackPosition) {
        // fill content values
        ContentValues cv = populateContentValues(sessionId,
                SessionEvents.VIDEO_PAUSED.toString(), playbackPosition, null);

        // write to database
        database.insert("VIDEO_TRACE_EVENTS", null, cv);
    }

    /**
     * These values are built here rather than through populateContentValues. As a result, the
     * playback position is always written, even when negative, and network_status is never set.
     */
    @Override
    public void insertDeviceRotatedEvent(int sessionId, int playbackPosition, boolean horizontal) {
        ContentValues cv = new ContentValues();
        cv.put("session_id", sessionId);
        if (horizontal) {
            cv.put("event_type",
                    SessionEvents.DEVICE_ROTATED_HORIZIONTAL.toString());
        } else {
            cv.put("event_type", SessionEvents.DEVICE_ROTATED_VERTICAL.toString());
        }
        cv.put("playback_position", playbackPosition);
        cv.put("timestamp", Time.getCurrentDateTime());
        cv.put("synced_with_server", "0");

        // write to db
        database.insert("VIDEO_TRACE_EVENTS", null, cv);

    }

    /**
     * called when the video has been played to its end
     * 
     * @param videoSessionId
     *            current session id of the video
     * @param playbackPosition
     *            the current playback position of the player
     */
    @Override
    public void insertVideoFinishedEvent(int videoSessionId, int playbackPosition) {
        // fill content values
        ContentValues cv = populateContentValues(videoSessionId,
                SessionEvents.VIDEO_STOPPED_FIN.toString(), playbackPosition, null);

        // write to db
        database.insert("VIDEO_TRACE_EVENTS", null, cv);
    }

    /**
     * called when the player starts buffering
     * 
     * @param sessionId
     *            current session id of video
     * @param playbackPosition
     *            the current playback position of the player
     */
    @Override
    public void insertVideoBufferingStartEvent(int sessionId, int playbackPosition) {
        // fill content values
        ContentValues cv = populateContentValues(sessionId,
                SessionEvents.BUFFERING_START.toString(), playbackPosition, null);

        // write to database
        database.insert("VIDEO_TRACE_EVENTS", null, cv);
    }

    /**
     * called when the player stops buffering
     * 
     * @param sessionId
     *            current session id of video
     * @param playbackPosition
     *            the current playback position of the player
     */
    @Override
    public void insertVideoBufferingEndEvent(int sessionId, int playbackPosition) {
        // fill content values
        ContentValues cv = populateContentValues(sessionId,
                SessionEvents.BUFFERING_END.toString(), playbackPosition, null);

        // write to database
        database.insert("VIDEO_TRACE_EVENTS", null, cv);
    }

    /**
     * called if user presses the seek/skip forward or backward button
     * 
     * @param sessionId
     *            current session id of video
     * @param seekFrom
     *            the playback position before the seek
     * @param seekTo
     *            the playback position after the seek
     */
    @Override
    public void insertVideoSkippedEvent(int sessionId, int seekFrom, int seekTo) {
        // playback_position holds the position before the seek and skipped_to holds the target. A
        // negative seekFrom is left out like any other position, but seekTo is always stored.
        ContentValues cv = populateContentValues(sessionId, SessionEvents.VIDEO_SKIPPED.toString(),
                seekFrom, null);
        cv.put("skipped_to", seekTo);
        // write to database
        database.insert("VIDEO_TRACE_EVENTS", null, cv);
    }

    /**
     * called if user leaves the video
     * 
     * @param sessionId
     *            current session id of video
     * @param playbackPosition
     *            the current playback position of the player
     * @param networkStatus
     *            the network connection status on the stop event
     */
    @Override
    public void insertSessionEndsEvent(int sessionId, int playbackPosition, String networkStatus) {
        // fill content values
        ContentValues cv = populateContentValues(sessionId,
                SessionEvents.SESSION_ENDS.toString(), playbackPosition, networkStatus);

        // write to database
        database.insert("VIDEO_TRACE_EVENTS", null, cv);
    }

    /**
     * called if the network state changes (e.g. from connected to disconnected)
     * 
     * @param sessionId
     *            current session id of video
     * @param playbackPosition
     *            current playback position of video
     * @param networkStatus
     *            the changed network status
     */
    @Override
    public void insertNetworkStatusChangeEvent(int sessionId, int playbackPosition,
            String networkStatus) {
        // fill content values
        ContentValues cv = populateContentValues(sessionId,
                SessionEvents.NETWORK_STATUS_CHANGE.toString(), playbackPosition, networkStatus);

        // write to database
        database.insert("VIDEO_TRACE_EVENTS", null, cv);
    }

    /**
     * helper method to populate content values for general database insert
     * calls
     * 
     * @param sessionId
     *            current session id of video
     * @param eventType
     *            the video event type (e.g. pause, stop or play)
     * @param playbackPosition
     *            the playback position of the player at the time of occuring the
     *            event
     * @param networkStatus
     *            the current network status
     * @return the content values needed for a database insert
     */
    private ContentValues populateContentValues(int sessionId, String eventType,
            int playbackPosition, String networkStatus) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("session_id", sessionId);
        contentValues.put("event_type", eventType);
        // A null status leaves the column unset. The play, pause, buffering, skip and finish
        // events all pass null here.
        if (networkStatus != null) {
            contentValues.put("network_status", networkStatus);
        }
        // negative values indicate that no playback position was set - so do
        // not insert into db
        if (playbackPosition >= 0) {
            contentValues.put("playback_position", playbackPosition);
        }
        contentValues.put("synced_with_server", "0");
        // The timestamp is taken when the values are built, just before the insert, not by the
        // caller.
        contentValues.put("timestamp", Time.getCurrentDateTime());
        return contentValues;
    }

    @Override
    public JSONObject getUnsyncedRows() {
        // read unsynced rows from db
        Cursor c = database.query("VIDEO_TRACE_EVENTS", null,
                "synced_with_server = 0", null, null, null, null);

        // create json array
        JSONArray array = new JSONArray();
        // if we have entries that should be synced to server, then this is
        // set to false
        boolean arrayEmpty = true;

        // A batch holds at most 200 rows. The rest stay flagged 0 until later calls, after the
        // sent rows have been marked through setDataSynced.
        while (c.moveToNext() && array.length() < MAX_JSON_SIZE) {
            arrayEmpty = false;
            try {
                // add data to json object
                JSONObject json = new JSONObject();
                json.put("trace_id", c.getString(c.getColumnIndex("id")));
                json.put(
                        "session_id",
                c.getString(c
                        .getColumnIndex("session_id")));
                json.put(
                        "event_type",
                c.getString(c
                        .getColumnIndex("event_type")));
                // Omitted positions and non-skip events read as null here. JSONObject.put then
                // drops the key instead of sending an empty value.
                json.put(
                        "playback_position",
                c.getString(c
                        .getColumnIndex("playback_position")));
                json.put(
                        "skipped_to",
                c.getString(c
                        .getColumnIndex("skipped_to")));
                json.put(
                        "network_status",
                c.getString(c
                        .getColumnIndex("network_status")));
                // The local column is named timestamp, but it is sent as "created", the same field
                // name the system events use.
                json.put(
                        "created",
                c.getString(c.getColumnIndex("timestamp")));
                // add current json object to json array
                array.put(json);
            } catch (JSONException e) {
                // A row that fails to convert is logged and skipped. It keeps its 0 flag, so it is
                // offered again next time.
                Logger.log(VideoTraceEventsDataSource.class.getName(), LogLevel.ERROR, e.toString());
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
                // Only a batch with rows gets the table key. When nothing is pending, callers get
                // an empty object.
                object.put("VIDEO_TRACE_EVENTS", array);
            } catch (JSONException e) {
                Logger.log(VideoTraceEventsDataSource.class.getName(), LogLevel.ERROR, e.toString());
            }
        }

        return object;
    }

    @Override
    public void setDataSynced(String eventsID) {
        // event with this id has been sent to server, now update local database
        // entry
        ContentValues cv = new ContentValues();
        cv.put("synced_with_server", 1);
        // eventsID is the trace_id that getUnsyncedRows sent. Flagging the row 1 keeps it out of
        // later batches.
        database.update("VIDEO_TRACE_EVENTS", cv, "id=?",
                new String[] { eventsID });
    }

    public void deleteTable() {
        // Removes every row, whether synced or not.
        database.delete("VIDEO_TRACE_EVENTS", null, null);
    }

    @Override
    public Cursor getTraceEventsBySessionId(int sessionId) {
        // Returns all events of the session. No ordering is requested, so the rows come in
        // whatever order SQLite returns them.
        Cursor cursor = database.query("VIDEO_TRACE_EVENTS", null,
                "session_id = " + String.valueOf(sessionId), null, null, null, null);
        // When events exist, the cursor is left on the first row. The caller must close it.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
        }
        return cursor;
    }

}
