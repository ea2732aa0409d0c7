/*
 * Reads and writes the watchhistory table for both syncing and display. For syncing, the base
 * class runs defineQuery from lastTimeStamp, turns each row into JSON through
 * onCursorPositionChanged, and files the array under defineKey. setDataSynced then saves the
 * timestamp it reached under the preference named by defineTimestampKeyRes. insertEntries adds
 * batches, and getWatchHistoryList reads them back with the latest viewing first.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube;

import android.content.ContentValues;
import android.database.Cursor;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchHistoryObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Source Class for the table watchhistory. Performs the query to retrieve the data.
 */
public class WatchHistoryDataSource extends YouTubeDataSource {
    /**
     * Preference key resource under which setDataSynced stores the highest timestamp read during
     * sync.
     */
    public static final int TS_KEY = R.string.hl_timestamp;

    @Override
    protected int defineTimestampKeyRes() {
        return TS_KEY;
    }

    @Override
    protected String defineKey() {
        return "watchhistory";
    }

    @Override
    protected String defineQuery() {
        // Only rows strictly newer than lastTimeStamp are read, in ascending order, so the base
        // loop can stop after COUNT rows and the next call resumes where it stopped.
        return "SELECT timestamp, deviceid, playlistid, channeltitle, videoid, viewedon FROM watchhistory WHERE " +
                "timestamp>" + lastTimeStamp + " ORDER BY timestamp";
    }

    @Override
    protected JSONObject onCursorPositionChanged(Cursor cursor) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("devicets", cursor.getLong(0));
        json.put("deviceid", cursor.getString(1));
        // The playlistid column is sent under the name channelid, and channeltitle at index 3 is
        // not sent.
        json.put("channelid", cursor.getString(2));
        json.put("videoid", cursor.getString(4));
        json.put("viewedon", cursor.getLong(5));

        return json;
    }

    public WatchHistoryDataSource(IDbConnection dbHelper, long lastTimeStamp) {
        super(dbHelper, lastTimeStamp);
    }

    /**
     * Leaves lastTimeStamp at -1, so this instance suits inserting and reading only;
     * getUnsyncedRows throws on it.
     */
    public WatchHistoryDataSource(IDbConnection dbHelper) {
        super(dbHelper, -1);
    }

    public long getLatestTime() {
        long latestTime = 0;
        String query = "SELECT MAX(viewedon) FROM watchhistory";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null) {
            return 0;

        }
        while (cursor.moveToNext()) {
            latestTime = cursor.getLong(0);
        }
        cursor.close();
        return latestTime;

    }

    public boolean insertEntries(List<WatchHistoryObject> batch) {
        for (WatchHistoryObject wh : batch) {
            ContentValues values = new ContentValues();
            values.put("deviceid", wh.getDevice_id());
            values.put("playlistid", wh.getChannel_id());
            values.put("videoid", wh.getVideo_id());
            values.put("channeltitle", wh.getChannel_title());
            values.put("viewedon", wh.getViewed_on());

            // No _id is put, so writeDatabase always adds the current time as timestamp and falls
            // back to an update if the insert fails.
            writeDatabase("watchhistory", null, values);
        }
        return true;
    }

    public void insertEntry(WatchHistoryObject wh) {
        ContentValues cv = new ContentValues();
        cv.put("deviceid", wh.getDevice_id());
        cv.put("playlistid", wh.getChannel_id());
        cv.put("videoid", wh.getVideo_id());
        cv.put("channeltitle", wh.getChannel_title());
        cv.put("viewedon", wh.getViewed_on());
        cv.put("timestamp", wh.getTimestamp());

        // Unlike insertEntries, this keeps the object's own timestamp and calls insert directly,
        // with no update fallback.
        database.insert("watchhistory", null, cv);
    }

    public ArrayList<WatchHistoryObject> getWatchHistoryList() {
        return getWatchHistoryList(-1);
    }

    public ArrayList<WatchHistoryObject> getWatchHistoryList(int amount) {
        ArrayList<WatchHistoryObject> watchhistory = new ArrayList<>();

        String query = "SELECT timestamp, deviceid, playlistid, channeltitle, videoid, viewedon FROM watchhistory ORDER " +
                "BY viewedon DESC";
        Cursor cursor = database.rawQuery(query, null);

        // An amount of -1 means no limit. A positive amount is counted down once per row, so 3
        // yields at most three rows, and 0 or any other negative yields an empty list.
        while (cursor.moveToNext() && (amount > 0 || amount == -1)) {
            if (amount > 0) amount--;
            WatchHistoryObject wh = new WatchHistoryObject();
            wh.setTimestamp(cursor.getLong(0));
            wh.setDevice_id(cursor.getString(1));
            wh.setChannel_id(cursor.getString(2));
            wh.setChannel_title(cursor.getString(3));
            wh.setVideo_id(cursor.getString(4));
            wh.setViewed_on(cursor.getLong(5));
            watchhistory.add(wh);
        }

        cursor.close();
        return watchhistory;
    }

}
