/*
 * Reads and writes the subscriptionsstatus table, which stores a status string for each
 * subscription id. insertEntries adds the rows. The readers return distinct ids, a cursor over all
 * statuses, or the latest status for one id, with "none" when nothing is found. The protected
 * hooks give a query for rows with timestamp above lastTimeStamp and a mapper from each row to
 * JSON.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserSubscriptionsObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the DataSource Interface
 * for SubscriptionStatus Object
 */
public class SubscriptionsStatusDataSource extends YouTubeDataSource {

    public static final int TS_KEY = R.string.sub_status_ts;

    public SubscriptionsStatusDataSource(IDbConnection dbHelper, long lastTimeStamp) {
        super(dbHelper, lastTimeStamp);
    }

    public SubscriptionsStatusDataSource(IDbConnection dbHelper) {
        super(dbHelper, -1);
    }

    protected int defineTimestampKeyRes() {
        return R.string.sub_status_ts;
    }

    protected String defineKey() {
        return "subscriptionsstatus";
    }

    protected String defineQuery() {
        // Returns rows with a timestamp strictly above lastTimeStamp, oldest first. The five
        // columns match indexes 0 to 4 in onCursorPositionChanged.
        return "SELECT timestamp, deviceid, channelid, subscriptionid, subscriptionstatus FROM subscriptionsstatus WHERE timestamp>" + lastTimeStamp + " ORDER BY timestamp";
    }

    protected JSONObject onCursorPositionChanged(Cursor cursor) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("devicets", cursor.getLong(0));
        json.put("deviceid", cursor.getString(1));
        json.put("channelid", cursor.getString(2));
        json.put("subscriptionid", cursor.getString(3));
        json.put("subscriptionstatus", cursor.getString(4));
        return json;
    }

    /**
     * Writes four columns per entry and no timestamp value. Returns true for every list, including
     * an empty one.
     */
    public boolean insertEntries(List<UserSubscriptionsObject> entries) {
        ContentValues values;
        for (UserSubscriptionsObject entry : entries) {
            values = new ContentValues();
            values.put("deviceid", entry.getDevice_id());
            values.put("channelid", entry.getChannel_id());
            values.put("subscriptionid", entry.getSubscription_id());
            values.put("subscriptionstatus", entry.getSubscription_status());
            writeDatabase("subscriptionsstatus", null, values);
        }
        return true;
    }

    /**
     * An empty table gives an empty list. The cursor is closed after the loop.
     */
    public ArrayList<String> getDistinctSubIDs() {
        ArrayList<String> distinct_sub_ids = new ArrayList<String>();
        String query = "SELECT DISTINCT subscriptionid FROM subscriptionsstatus";
        Cursor cursor = this.database.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            distinct_sub_ids.add(cursor.getString(0));
        }
        cursor.close();
        return distinct_sub_ids;
    }

    /**
     * Returns an unordered cursor over all rows, which the caller must close.
     */
    public Cursor getSubStatusList()
    {
        String query = "SELECT subscriptionid, subscriptionstatus, timestamp FROM subscriptionsstatus";
        return this.database.rawQuery(query, null);
    }

    public String getLatestSubStatus(String sub_id){
        String sub_status = "none";
        // Without GROUP BY this aggregate always returns one row. SQLite fills subscriptionstatus
        // from the row with the highest timestamp.
        String query = "SELECT MAX(timestamp), subscriptionstatus FROM subscriptionsstatus WHERE subscriptionid=" + DatabaseUtils.sqlEscapeString(String.valueOf(sub_id));
        Cursor cursor = this.database.rawQuery(query, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                sub_status = cursor.getString(1);
            }
            cursor.close();
            // If no row matches the id, the single row holds NULL, so sub_status becomes null here
            // and is set back to "none". A null cursor also gives "none".
            if (sub_status == null) {
                sub_status = "none";
            }
        }
        return sub_status;
    }
}
