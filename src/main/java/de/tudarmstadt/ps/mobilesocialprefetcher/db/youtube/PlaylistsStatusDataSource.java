/*
 * Reads and writes the playlistsstatus table, which stores a status string for each playlist id.
 * insertEntries adds the rows. The readers give distinct ids, cursors over all statuses, or the
 * latest status for one id. The protected hooks supply a query for rows with timestamp above
 * lastTimeStamp and a mapper from each row to JSON.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserPlaylistsObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the DataSource Interface
 * for Playlist Status Object
 */
public class PlaylistsStatusDataSource extends YouTubeDataSource {

    public static final int TS_KEY = R.string.playlist_status_ts;

    public PlaylistsStatusDataSource(IDbConnection dbHelper, long lastTimeStamp) {
        super(dbHelper, lastTimeStamp);
    }

    public PlaylistsStatusDataSource(IDbConnection dbHelper) {
        super(dbHelper, -1);
    }

    protected int defineTimestampKeyRes() {
        return R.string.playlist_status_ts;
    }

    protected String defineKey() {
        return "playlistsstatus";
    }

    protected String defineQuery() {
        // Only rows whose timestamp is strictly greater than lastTimeStamp are returned, in
        // ascending timestamp order. The five columns match indexes 0 to 4 in
        // onCursorPositionChanged.
        return "SELECT timestamp, deviceid, channelid, playlistid, playliststatus  FROM playlistsstatus WHERE timestamp>" + lastTimeStamp + " ORDER BY timestamp";
    }

    /**
     * The timestamp at index 0 goes into the JSON as "devicets".
     */
    protected JSONObject onCursorPositionChanged(Cursor cursor) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("devicets", cursor.getLong(0));
        json.put("deviceid", cursor.getString(1));
        json.put("channelid", cursor.getString(2));
        json.put("playlistid", cursor.getString(3));
        json.put("playliststatus", cursor.getString(4));
        return json;
    }

    /**
     * Puts no timestamp value. Returns true for every list, including an empty one.
     */
    public boolean insertEntries(List<UserPlaylistsObject> entries) {
        ContentValues values;
        for (UserPlaylistsObject entry : entries) {
            values = new ContentValues();
            values.put("deviceid", entry.getDevice_id());
            values.put("channelid", entry.getChannel_id());
            values.put("playlistid", entry.getPlayList_id());
            values.put("playliststatus", entry.getPlaylist_status());
            writeDatabase("playlistsstatus", null, values);
        }
        return true;
    }

    /**
     * The caller owns the returned cursor and must close it. sqlEscapeString quotes the id as an
     * SQL literal. A null id becomes the text "null" through String.valueOf. Without GROUP BY the
     * cursor always has exactly one row, and it holds NULLs when no row matches. SQLite takes
     * playliststatus and channelid from the row with the highest timestamp.
     */
    public Cursor getLatestPlaylistStatus(String playlistId) {

        String query = "SELECT MAX(timestamp), playliststatus, channelid FROM playlistsstatus WHERE playlistid=" + DatabaseUtils.sqlEscapeString(String.valueOf(playlistId));
        return this.database.rawQuery(query, null);
    }


    /**
     * Returns an unordered cursor over all rows, which the caller must close.
     */
    public Cursor getPlaylistStatusList() {
        String query = "SELECT playlistid, playliststatus, timestamp FROM playlistsstatus";
        return this.database.rawQuery(query, null);
    }

    /**
     * Returns each playlistid in playlistsstatus once. An empty table gives an empty list, and the
     * cursor is closed on both paths.
     */
    public ArrayList<String> getDistinctPlaylistIDs()
    {
        ArrayList<String> distinct_pl_ids = new ArrayList<String>();

        String query = "SELECT DISTINCT playlistid FROM playlistsstatus";
        Cursor cursor = this.database.rawQuery(query, null);

        if(cursor == null || cursor.getCount() == 0)
        {
            if(cursor != null)
                cursor.close();
            return distinct_pl_ids;
        }

        if(cursor.moveToFirst())
        {
            do
            {
                distinct_pl_ids.add(cursor.getString(0));
            }
            while(cursor.moveToNext());
        }
        cursor.close();
        return distinct_pl_ids;
    }
}
