/*
 * Reads and writes the local playlists table. insertEntries adds one row per playlist object.
 * Readers return the rows as strings, as objects, or as the latest add time. Protected hooks give
 * a timestamp resource key, the key "playlists", a query for rows whose timestamp is greater than
 * lastTimeStamp, and a mapper that turns one row into JSON. The query's column order and the
 * mapper's indexes must stay in step.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube;

import android.content.ContentValues;
import android.database.Cursor;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserPlaylistsObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the DataSource Interface for Playlist Object
 */
public class PlaylistsDataSource extends YouTubeDataSource {

    /**
     * Holds the same resource id that defineTimestampKeyRes returns, so callers can use it without
     * an instance.
     */
    public static final int TS_KEY = R.string.pl_timestamp;

    /**
     * lastTimeStamp goes to the base class and ends up as the lower bound in defineQuery.
     */
    public PlaylistsDataSource(IDbConnection dbHelper, long lastTimeStamp) {
        super(dbHelper, lastTimeStamp);
    }

    /**
     * Passes -1 as the timestamp.
     */
    public PlaylistsDataSource(IDbConnection dbHelper) {
        super(dbHelper, -1);
    }

    protected int defineTimestampKeyRes() {
        return R.string.pl_timestamp;
    }

    protected String defineKey() {
        return "playlists";
    }

    protected String defineQuery() {
        // lastTimeStamp is concatenated into the SQL as a number. Only rows with a strictly
        // greater timestamp are returned, oldest first. The nine columns are in the order that
        // onCursorPositionChanged reads by index.
        return "SELECT timestamp, deviceid, channelid, playlistid, playlisttitle, privacystatus, createtime, videoid, addtime FROM playlists WHERE timestamp>" + lastTimeStamp + " ORDER BY timestamp";
    }

    /**
     * Reads the columns by position, 0 to 8, so it depends on the column order in defineQuery. The
     * timestamp column is written to the JSON under "devicets".
     */
    protected JSONObject onCursorPositionChanged(Cursor cursor) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("devicets", cursor.getLong(0));
        json.put("deviceid", cursor.getString(1));
        json.put("channelid", cursor.getString(2));
        json.put("playlistid", cursor.getString(3));
        json.put("playlisttitle", cursor.getString(4));
        json.put("privacystatus", cursor.getString(5));
        json.put("createtime", cursor.getLong(6));
        json.put("videoid", cursor.getString(7));
        json.put("addtime", cursor.getLong(8));
		return json;
	}

    public long getLatestTime() {
        long latestTime = 0;
        // MAX without GROUP BY gives a single row even when the table is empty, and in that case
        // the row holds NULL.
        String query = "SELECT MAX(addtime) FROM playlists";
        Cursor cursor = this.database.rawQuery(query, null);
        if (cursor == null) {
            latestTime = 0;
        } else {
            // The aggregate produces one row, so the loop runs once and keeps that row's value.
            while (cursor.moveToNext()) {
                latestTime = cursor.getLong(0);
            }
            cursor.close();
        }
        return latestTime;
    }

    /**
     * Each entry is written as its own row through writeDatabase with a null second argument. No
     * timestamp value is put here. Returns true for every list, including an empty one.
     */
    public boolean insertEntries(List<UserPlaylistsObject> entries) {
        ContentValues values;
        for (UserPlaylistsObject entry : entries) {
            values = new ContentValues();
            values.put("deviceid", entry.getDevice_id());
            values.put("channelid", entry.getChannel_id());
            values.put("playlistid", entry.getPlayList_id());
            values.put("playlisttitle", entry.getPlayList_title());
            values.put("privacystatus", entry.getPrivacy_status());
            values.put("createtime", entry.getCreate_time());
            values.put("videoid", entry.getVideo_id());
            values.put("addtime", entry.getAdd_time());
            writeDatabase("playlists", null, values);
        }
        return true;
    }

    /**
     * Returns each playlistid once. SQL gives no order without ORDER BY. An empty table gives an
     * empty list.
     */
    public ArrayList<String> getDistinctPlaylistIDs()
    {
        ArrayList<String> distinct_pl_ids = new ArrayList<String>();

        String query = "SELECT DISTINCT playlistid FROM playlists";
        Cursor cursor = this.database.rawQuery(query, null);

        // This early return still closes the cursor when it is not null.
        if(cursor == null || cursor.getCount() == 0)
        {
            if(cursor != null)
                cursor.close();
            return distinct_pl_ids;
        }

        // The do-while reads the first row before calling moveToNext, so no row is skipped.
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


    /**
     * amount -1 means no limit, and a positive amount caps the list. 0 or any other negative value
     * gives an empty list. Rows come newest addtime first. For example, with amount 2 and five
     * rows: row 1 takes amount to 1, row 2 takes it to 0, then the check on row 3 fails, so 2
     * objects are returned.
     */
    public ArrayList<UserPlaylistsObject> getUserPlaylistList(int amount) {
        
        ArrayList<UserPlaylistsObject> list = new ArrayList<UserPlaylistsObject>();
        
        String query = "SELECT timestamp, deviceid, channelid, playlistid, playlisttitle, privacystatus, createtime, videoid, addtime FROM playlists ORDER BY addtime DESC";

        Cursor cursor = this.database.rawQuery(query, null);
        // moveToNext is called before the amount check, so the cursor moves on one row even when
        // the limit stops the loop.
        while (cursor.moveToNext() && (amount>0 || amount==-1))
        {
            
            // Only a positive amount is decreased, so -1 stays unlimited.
            if (amount > 0) amount--;
            
            UserPlaylistsObject up = new UserPlaylistsObject();
            
            up.setTimestamp(cursor.getLong(0));
            up.setDevice_id(cursor.getString(1));
            up.setChannel_id(cursor.getString(2));
            up.setPlayList_id(cursor.getString(3));
            up.setPlayList_title(cursor.getString(4));
            up.setPrivacy_status(cursor.getString(5));
            up.setCreate_time(cursor.getLong(6));
            up.setVideo_id(cursor.getString(7));
            up.setAdd_time(cursor.getLong(8));
            
            list.add(up);
        }

        cursor.close();
        
        return list;
    }

    /**
     * Same as calling getUserPlaylistList(-1): every row, newest addtime first.
     */
    public ArrayList<UserPlaylistsObject> getUserPlaylistList() {

        return getUserPlaylistList(-1);
    }

}
