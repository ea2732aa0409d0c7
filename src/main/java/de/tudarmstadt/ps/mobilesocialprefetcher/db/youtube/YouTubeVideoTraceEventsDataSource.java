package de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube;

import android.content.ContentValues;
import android.database.Cursor;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IVideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.SessionEvents;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DateTimeUtil;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Time;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines all methods that are needed to save and retrieve data to and from the database for the database
 * table {@code videotraceevents}.
 */
public class YouTubeVideoTraceEventsDataSource extends YouTubeDataSource implements IVideoTraceEventsDataSource {

    // hashed Id (pseudonymised) - used to send with every json object
    private String hashedDeviceId;
    // random generated installation id - used to send with every json object
    private String hashedInstallationId;

    /**
     * Constructs the database helper class and sets the hashed IDs needed to send with the JSON object to
     * the server.
     *
     * @param databaseHelper Database helper which manages database which holds the table this class operates.
     * @param lastTimestamp  All objects with a timestamp greater than this timestamp will be selected via e.g.
     *                       {@code getUnsyncedRows}.
     * @param hashedDeviceId Hashed device ID sent with each uploaded row.
     */
    public YouTubeVideoTraceEventsDataSource(IDbConnection databaseHelper, long lastTimestamp, String hashedDeviceId, String hashedInstallationId) {
        // The last timestamp limits which rows defineQuery selects for upload. The hashed IDs are
        // never stored in the table; they are attached to each row only in getUnsyncedRows.
        super(databaseHelper, lastTimestamp);

        this.hashedDeviceId = hashedDeviceId;

        this.hashedInstallationId = hashedInstallationId;
    }

    /**
     * Inserts a new entry with an {@code event_type} of {@code SESSION_STARTS}.
     *
     * @param videoSessionID Session to associate this entry with.
     * @param networkStatus  State of the current ConnectionStatus, can be one of the following: init, wlan_on,
     *                       wlan_off, data_on or data_off.
     * @see de.tudarmstadt.ps.mobilesocialprefetcher.db.SessionEvents
     * @see NetworkStatusReceiver
     */
    @Override
    public void insertSessionStartsEvent(int videoSessionID, String networkStatus) {

        // Passing -1 as the position leaves playback_position unset, because a session start has
        // no playback position yet.
        ContentValues cv = populateContentValues(
                videoSessionID,
                SessionEvents.SESSION_STARTS.toString(),
                -1,
                networkStatus);

        database.insert("videotraceevents", null, cv);
    }

    /**
     * Inserts a new entry with an {@code event_type} of {@code VIDEO_PLAYED}.
     *
     * @param videoSessionID Session to associate this entry with.
     * @param videoTimePos   Current playback position.
     * @see de.tudarmstadt.ps.mobilesocialprefetcher.db.SessionEvents
     */
    @Override
    public void insertVideoPlayedEvent(int videoSessionID, int videoTimePos) {

        ContentValues cv = populateContentValues(
                videoSessionID,
                SessionEvents.VIDEO_PLAYED.toString(),
                videoTimePos,
                null);

        database.insert("videotraceevents", null, cv);
    }

    /**
     * Inserts a new entry with an {@code event_type} of {@code VIDEO_PAUSED}.
     *
     * @param videoSessionID Session to associate this entry with.
     * @param videoTimePos   Current playback position.
     * @see de.tudarmstadt.ps.mobilesocialprefetcher.db.SessionEvents
     */
    @Override
    public void insertVideoPausedEvent(int videoSessionID, int videoTimePos) {

        ContentValues cv = populateContentValues(
                videoSessionID,
                SessionEvents.VIDEO_PAUSED.toString(),
                videoTimePos,
                null);

        database.insert("videotraceevents", null, cv);
    }

    /**
     * Inserts a new entry with an {@code event_type} of {@code VIDEO_SKIPPED}.
     *
     * @param videoSessionID Session to associate this entry with.
     * @param videoTimePos   Current playback position.
     * @see de.tudarmstadt.ps.mobilesocialprefetcher.db.SessionEvents
     */
    @Override
    public void insertVideoSkippedEvent(int videoSessionID, int videoTimePos, int skippedTo) {

        ContentValues cv = populateContentValues(
                videoSessionID,
                SessionEvents.VIDEO_SKIPPED.toString(),
                videoTimePos,
                null);

        // populateContentValues has no parameter for the skip target, so skipped_to is added
        // afterwards. This is the only insert that sets this column.
        cv.put("skipped_to", skippedTo);

        database.insert("videotraceevents", null, cv);
    }

    /**
     * Inserts a new entry with an {@code event_type} of {@code SESSION_ENDS} and the current network_status.
     *
     * @param videoSessionID Session to associate this entry with.
     * @param videoTimePos   Current playback position.
     * @param networkStatus  State of the current ConnectionStatus, can be one of the following: init, wlan_on,
     *                       wlan_off, data_on or data_off.
     * @see de.tudarmstadt.ps.mobilesocialprefetcher.db.SessionEvents
     */
    @Override
    public void insertSessionEndsEvent(int videoSessionID, int videoTimePos, String networkStatus) {

        ContentValues cv = populateContentValues(
                videoSessionID,
                SessionEvents.SESSION_ENDS.toString(),
                videoTimePos,
                networkStatus);

        database.insert("videotraceevents", null, cv);
    }

    /**
     * Inserts a new entry with an {@code event_type} of {@code NETWORK_STATUS_CHANGE}.
     *
     * @param videoSessionID Session to associate this entry with.
     * @param videoTimePos   Current playback position.
     * @param networkStatus  State of the current ConnectionStatus, can be one of the following: init, wlan_on,
     *                       wlan_off, data_on or data_off.
     * @see de.tudarmstadt.ps.mobilesocialprefetcher.db.SessionEvents
     * @see de.tudarmstadt.ps.mobilesocialprefetcher.receivers.NetworkStatusReceiver
     */
    @Override
    public void insertNetworkStatusChangeEvent(int videoSessionID, int videoTimePos, String networkStatus) {

        ContentValues cv = populateContentValues(
                videoSessionID,
                SessionEvents.NETWORK_STATUS_CHANGE.toString(),
                videoTimePos,
                networkStatus);

        database.insert("videotraceevents", null, cv);
    }

    /**
     * Put data into the {@code ContentValues} object which can be passed on to insert the data into the database.
     *
     * @param videoSessionID Session to associate this entry with.
     * @param eventType      type of event happened (can be one of the following): SESSION_STARTS, VIDEO_PLAYED,
     *                       VIDEO_PAUSED, VIDEO_SKIPPED, SESSION_ENDS.
     * @param videoTimePos   Current playback position.
     * @param networkStatus  State of the current ConnectionStatus, can be one of the following: init, wlan_on,
     *                       wlan_off, data_on or data_off.
     * @return {@code ContentValues} which can be used as input for inserting the data into the database.
     */
    private ContentValues populateContentValues(int videoSessionID, String eventType, int videoTimePos, String networkStatus) {

        ContentValues contentValues = new ContentValues();

        contentValues.put("session_id", videoSessionID);
        contentValues.put("event_type", eventType);

        // A null status leaves network_status out of the row. Only session start, session end and
        // network change events pass one.
        if (networkStatus != null)
            contentValues.put("network_status", networkStatus);

        // Negative positions, such as the -1 from insertSessionStartsEvent, leave
        // playback_position out of the row. Zero is kept.
        if (videoTimePos >= 0)
            contentValues.put("playback_position", videoTimePos);

        // Two times are stored. created goes out with the uploaded record, and timestamp is what
        // defineQuery compares against lastTimeStamp.
        contentValues.put("created", Time.getCurrentDateTime());
        contentValues.put("timestamp", DateTimeUtil.getTimestamp());

        return contentValues;
    }

    /**
     * Defines a String ressource ID for the constant String used to retrieve the timestamp from the sharedPreferences.
     * Returns always {@code R.string.trace_events_timestamp}.
     *
     * @return Returns {@code R.string.trace_events_timestamp}.
     */
    @Override
    protected int defineTimestampKeyRes() {
        return R.string.trace_events_timestamp;
    }

    /**
     * Gets the name of the table this data source operates on.
     *
     * @return Name of the table this data source operates on.
     */
    @Override
    protected String defineKey() {
        // This is also the JSON key checked in getUnsyncedRows, and it matches the table name used
        // by every insert here.
        return "videotraceevents";
    }

    /**
     * Creates the query to get all the entries of the current table with a timestamp which is greater than the timestamp
     * the {@code YouTubeVideoTraceEventsDataSource} received with its constructor.
     *
     * @return The query to get all the entries of the current table with a timestamp which is newer than the timestamp the
     * {@code YouTubeVideoTraceEventsDataSource} received with its constructor.
     */
    @Override
    protected String defineQuery() {
        // The comparison is strict, so a row whose timestamp equals lastTimeStamp is not selected
        // again. Ordering by timestamp returns rows oldest first.
        return "SELECT * FROM videotraceevents WHERE timestamp > " + lastTimeStamp + " ORDER BY timestamp";
    }

    /**
     * Returns the index of the column where the timestamps are saved.
     *
     * @param cursor Current database cursor
     * @return The column index of the timestamp column
     */
    @Override
    protected int getColumnIndexForTimestamp(Cursor cursor) {
        return cursor.getColumnIndex("timestamp");
    }

    /**
     * Defines what data should by put into the JSONObject which is send to the server.
     *
     * @param cursor Current database cursor
     * @return The JSONObject which is send to the server.
     * @throws JSONException {@code JSONException}
     */
    @Override
    protected JSONObject onCursorPositionChanged(Cursor cursor) throws JSONException {

        JSONObject jsonObject = new JSONObject();

        // Every value is read as a string, so numeric columns arrive as JSON strings. A NULL
        // column yields null, and org.json's put removes the key instead of storing a null value.
        jsonObject.put("trace_id", cursor.getString(cursor.getColumnIndex("_id")));
        jsonObject.put("session_id", cursor.getString(cursor.getColumnIndex("session_id")));
        jsonObject.put("event_type", cursor.getString(cursor.getColumnIndex("event_type")));
        jsonObject.put("playback_position", cursor.getString(cursor.getColumnIndex("playback_position")));
        jsonObject.put("skipped_to", cursor.getString(cursor.getColumnIndex("skipped_to")));
        jsonObject.put("network_status", cursor.getString(cursor.getColumnIndex("network_status")));
        jsonObject.put("created", cursor.getString(cursor.getColumnIndex("created")));

        // fill with default values if any values are missing
        fillWithDefaultValuesIfEmpty(jsonObject, "event_type");
        // trace_id, session_id and created get no default, so a NULL in those columns leaves the
        // key absent from the object.
        fillWithDefaultValuesIfEmpty(jsonObject, "playback_position");
        fillWithDefaultValuesIfEmpty(jsonObject, "skipped_to");
        fillWithDefaultValuesIfEmpty(jsonObject, "network_status");

        return jsonObject;
    }

    /**
     * Fills a JSONObject with a default value on a specified key if it has no such key.
     *
     * @param jsonObject JSONObject to fill with default values
     * @param key        key on which empty value should be filled with default
     */
    private void fillWithDefaultValuesIfEmpty(JSONObject jsonObject, String key) {
        // Only a missing key is filled with an empty string. A key that already holds any value,
        // even an empty one, is left as is.
        if (!jsonObject.has(key))
            try {
                jsonObject.put(key, "");
            } catch (JSONException e) {
                Logger.log(YouTubeVideoTraceEventsDataSource.class.getName(), LogLevel.ERROR, e.toString());
            }
    }

    /**
     * Deletes all rows in the table this data source operates on.
     */
    public void deleteTable() {
        // Removes every row but keeps the table; a null where-clause matches all rows.
        database.delete("videotraceevents", null, null);
    }

    /**
     * Get the not yet synced entries from the database of the table this data source operates on and add the device
     * and installation IDs.
     *
     * @return Json object with all not yet synced entries from the database of the table this data source operates on
     * and the additional device and installation IDs.
     */
    @Override
    public JSONObject getUnsyncedRows() {

        JSONObject json = super.getUnsyncedRows();

        // Without the table key there is nothing to tag, and the object is returned unchanged.
        if (json.has(defineKey())) {
            try {
                JSONArray jsonArray = json.getJSONArray(defineKey());
                // Every row gets the same device and installation IDs, since these are not columns
                // of the table.
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    jsonObject.put("device_id", hashedDeviceId);
                    jsonObject.put("installation_id", hashedInstallationId);
                }
            } catch (JSONException e) {
                // A failure partway through leaves the later rows without IDs, but the partly
                // tagged object is still returned.
                Logger.log(YouTubeVideoTraceEventsDataSource.class.getName(), LogLevel.ERROR, e.toString());
            }
        }

        return json;
    }

    /**
     * Builds the row directly instead of through populateContentValues. Here playback_position is
     * stored even when negative, and network_status is never set. true selects
     * DEVICE_ROTATED_HORIZIONTAL and false selects DEVICE_ROTATED_VERTICAL.
     */
    @Override
    public void insertDeviceRotatedEvent(int videoSessionID, int videoTimePos, boolean horizontal) {

        ContentValues cv = new ContentValues();
        cv.put("session_id", videoSessionID);

        if (horizontal)
            cv.put("event_type", SessionEvents.DEVICE_ROTATED_HORIZIONTAL.toString());
        else
            cv.put("event_type", SessionEvents.DEVICE_ROTATED_VERTICAL.toString());

        cv.put("playback_position", videoTimePos);
        cv.put("created", Time.getCurrentDateTime());
        cv.put("timestamp", DateTimeUtil.getTimestamp());


        database.insert("videotraceevents", null, cv);
    }

    /**
     * A finished video is recorded as VIDEO_STOPPED_FIN with its final position.
     */
    @Override
    public void insertVideoFinishedEvent(int videoSessionID, int videoTimePos) {
        ContentValues cv = populateContentValues(
                videoSessionID,
                SessionEvents.VIDEO_STOPPED_FIN.toString(),
                videoTimePos,
                null);

        database.insert("videotraceevents", null, cv);
    }

    /**
     * Buffering start and end are stored as separate rows with the same session ID; nothing here
     * pairs them.
     */
    @Override
    public void insertVideoBufferingStartEvent(int videoSessionID, int videoTimePos) {
        ContentValues cv = populateContentValues(
                videoSessionID,
                SessionEvents.BUFFERING_START.toString(),
                videoTimePos,
                null);

        database.insert("videotraceevents", null, cv);
    }

    @Override
    public void insertVideoBufferingEndEvent(int videoSessionID, int videoTimePos) {
        ContentValues cv = populateContentValues(
                videoSessionID,
                SessionEvents.BUFFERING_END.toString(),
                videoTimePos,
                null);

        database.insert("videotraceevents", null, cv);
    }

    /**
     * Returns every event of one session with no ORDER BY. The caller owns the cursor and closes
     * it.
     */
    @Override
    public Cursor getTraceEventsBySessionId(int sessionId) {
        Cursor rows = database.query(
                "videotraceevents",
                null,
                "session_id = " + String.valueOf(sessionId),
                null,
                null,
                null,
                null);
        // A non-empty cursor comes back already on its first row. An empty one stays before the
        // first row, so check getCount before reading.
        if (rows.getCount() > 0)
            rows.moveToFirst();

        return rows;
    }
}
