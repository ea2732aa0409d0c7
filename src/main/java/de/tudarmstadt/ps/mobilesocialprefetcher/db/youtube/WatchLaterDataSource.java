/*
 * Reads and writes the watchlater table, whose rows record a video's watch-later status and when
 * it was checked. The base class's sync loop runs defineQuery from lastTimeStamp upward and
 * converts each row with onCursorPositionChanged into the JSON array filed under defineKey.
 * setDataSynced then saves the timestamp it reached under the preference named by
 * defineTimestampKeyRes. insertEntries adds batches stamped with the current time,
 * getWatchLaterList reads rows with the latest check first, and getLatestWLVideoStatus looks up
 * the status of one video.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube;

import android.content.ContentValues;
import android.database.Cursor;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchLaterObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Source for WatchLaterTable -> Overrides and implements methods defined in YouTubeDataSource
 */
public class WatchLaterDataSource extends YouTubeDataSource {
    public static final int TS_KEY = R.string.wl_timestamp;

    @Override
    protected int defineTimestampKeyRes() {
        return TS_KEY;
    }

    @Override
    protected String defineKey() {
        return "watchlater";
    }

    @Override
    protected String defineQuery() {
        // Strictly greater than lastTimeStamp and in ascending order, so rows left past the base's
        // COUNT cutoff are picked up by the next call.
        return "SELECT timestamp, deviceid, playlistid, channeltitle, videoid, checkedon, wlvideostatus FROM " +
                "watchlater WHERE " +
                "timestamp>" + lastTimeStamp + " ORDER BY timestamp";
    }

    @Override
    protected JSONObject onCursorPositionChanged(Cursor cursor) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("devicets", cursor.getLong(0));
        json.put("deviceid", cursor.getString(1));
        // playlistid goes out as channelid; channeltitle is not included.
        json.put("channelid", cursor.getString(2));
        json.put("videoid", cursor.getString(4));
        json.put("checkedon", cursor.getLong(5));
        json.put("wlvideostatus", cursor.getString(6));

        return json;
    }

    public WatchLaterDataSource(IDbConnection dbHelper, long lastTimeStamp) {
        super(dbHelper, lastTimeStamp);
    }

    public WatchLaterDataSource(IDbConnection dbHelper) {
        super(dbHelper, -1);
    }

    public long getLatestTime() {
        long latestTime = 0;
        // MAX over the whole table yields a single row, so the loop reads one value.
        String query = "SELECT MAX(checkedon) FROM watchlater";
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

    public String getLatestWLVideoStatus(String videoId) {
        String video_status = "none";
        // SQLite takes the bare wlvideostatus column from the row holding MAX(timestamp), which
        // gives the most recently written status for this video. The aggregate returns one row
        // even when no row matches, so "none" is kept only if the cursor is null.
        String query = "SELECT MAX(timestamp), wlvideostatus FROM watchlater WHERE videoid=?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(videoId)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                video_status = cursor.getString(1);
            }
            cursor.close();
        }
        return video_status;

    }

    public boolean insertEntries(List<WatchLaterObject> batch) {
        for (WatchLaterObject wl : batch) {
            ContentValues values = new ContentValues();
            values.put("deviceid", wl.getDevice_id());
            values.put("playlistid", wl.getPlayList_id());
            values.put("videoid", wl.getVideo_id());
            values.put("channeltitle", wl.getChannel_title());
            values.put("checkedon", wl.getChecked_on());
            values.put("wlvideostatus", wl.getVideo_status());
            // No _id is given, so writeDatabase stamps each row with the current time and falls
            // back to an update when the insert fails.
            writeDatabase("watchlater", null, values);
        }
        return true;
    }

    public ArrayList<WatchLaterObject> getWatchLaterList(int amount) {
        ArrayList<WatchLaterObject> list = new ArrayList<WatchLaterObject>();
        String query = "SELECT timestamp, deviceid, playlistid, channeltitle, videoid, checkedon, wlvideostatus FROM" +
                " watchlater ORDER BY checkedon DESC";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.getCount() != 0) {
            // This guard applies the limit before the first row is read. With -1 every row is
            // read, a positive amount such as 2 reads two rows, and 0 or any other negative
            // returns an empty list.
            if (cursor.moveToFirst() && (amount > 0 || amount == -1)) {
                do {
                    if (amount > 0) {
                        --amount;
                    }

                    WatchLaterObject wl = new WatchLaterObject();
                    wl.setTimestamp(cursor.getLong(0));
                    wl.setDevice_id(cursor.getString(1));
                    wl.setPlayList_id(cursor.getString(2));
                    wl.setChannel_title(cursor.getString(3));
                    wl.setVideo_id(cursor.getString(4));
                    wl.setChecked_on(cursor.getLong(5));
                    wl.setVideo_status(cursor.getString(6));
                    list.add(wl);
                } while (cursor.moveToNext() && (amount > 0 || amount == -1));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    public ArrayList<WatchLaterObject> getWatchLaterList() {

        return getWatchLaterList(-1);
    }

}
