/*
 * Reads and writes the subscriptions table, where each row holds a subscription's channel, video
 * and publish time, plus optional like, comment and view counts. insertEntries writes the rows.
 * The readers return distinct ids, subscription objects, a cursor, or the latest publish time for
 * one subscription. The protected hooks supply a query for rows with timestamp above lastTimeStamp
 * and a mapper that turns each row into JSON.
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
 * Implementation of the DataSource Interface for Subscription Object
 */
public class SubscriptionsDataSource extends YouTubeDataSource {

    public static final int TS_KEY = R.string.sub_timestamp;

    public SubscriptionsDataSource(IDbConnection dbHelper, long lastTimeStamp) {
        super(dbHelper, lastTimeStamp);
    }

    public SubscriptionsDataSource(IDbConnection dbHelper) {
        super(dbHelper, -1);
    }

    protected int defineTimestampKeyRes() {
        return R.string.sub_timestamp;
    }

    protected String defineKey() {
        return "subscriptions";
    }

    protected String defineQuery() {
        // Selects twelve columns, oldest first, for rows whose timestamp is strictly greater than
        // lastTimeStamp. Indexes 0 to 8 must match the positional reads in
        // onCursorPositionChanged.
        return "SELECT timestamp, deviceid, channelid, subscriptionid, channelname, privacystatus, subscribetime, videoid, publishtime, likes, comments, viewcount" +
                " FROM subscriptions WHERE timestamp>" + lastTimeStamp + " ORDER BY timestamp";
    }

    /**
     * The first nine fields are read by position. The three counts are looked up by column name
     * and go out under different keys: likes becomes likecount, comments becomes commentcount, and
     * viewcount keeps its name.
     */
    protected JSONObject onCursorPositionChanged(Cursor cursor) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("devicets", cursor.getLong(0));
        json.put("deviceid", cursor.getString(1));
        json.put("channelid", cursor.getString(2));
        json.put("subscriptionid", cursor.getString(3));
        json.put("channelname", cursor.getString(4));
        json.put("privacystatus", cursor.getString(5));
        json.put("subscribetime", cursor.getLong(6));
        json.put("videoid", cursor.getString(7));
        json.put("publishtime", cursor.getLong(8));
        json.put("likecount", cursor.getLong(cursor.getColumnIndex("likes")));
        json.put("viewcount", cursor.getLong(cursor.getColumnIndex("viewcount")));
        json.put("commentcount", cursor.getLong(cursor.getColumnIndex("comments")));
        return json;
    }

    /**
     * GROUP BY makes the query return zero rows when no row has this subscriptionid. The loop then
     * never runs and 0 is returned. With matching rows, it returns one row holding their largest
     * publishtime. The id is quoted through sqlEscapeString, and a null id becomes the text
     * "null".
     */
    public long getLatestTime(String subscriptionId) {
        long latestTime = 0;
        String query = "SELECT MAX(publishtime), subscriptionid FROM subscriptions WHERE subscriptionid = " + DatabaseUtils.sqlEscapeString(String.valueOf(subscriptionId)) +
                " GROUP BY subscriptionid";
        Cursor cursor = this.database.rawQuery(query, null);
        if (cursor == null) {
            latestTime = 0;
        } else {
            while (cursor.moveToNext()) {
                latestTime = cursor.getLong(0);
            }
            cursor.close();
        }
        return latestTime;
    }

    /**
     * A null count is stored as NULL. timestamp is not set here. True is returned for every list, empty included.
     */
    public boolean insertEntries(List<UserSubscriptionsObject> entries) {
        // The ternaries keep a null count from being dereferenced, because calling longValue on
        // null would throw.
        ContentValues values;
        for (UserSubscriptionsObject entry : entries) {
            values = new ContentValues();
            values.put("deviceid", entry.getDevice_id());
            values.put("channelid", entry.getChannel_id());
            values.put("subscriptionid", entry.getSubscription_id());
            values.put("channelname", entry.getChannel_name());
            values.put("privacystatus", entry.getPrivacy_status());
            values.put("subscribetime", entry.getSubscribe_time());
            values.put("videoid", entry.getVideo_id());
            values.put("publishtime", entry.getPublish_time());
            values.put("likes", entry.getLikeCount() == null ? null : entry.getLikeCount().longValue());
            values.put("comments", entry.getCommentCount() == null ? null : entry.getCommentCount().longValue());
            values.put("viewcount", entry.getViewCount() == null ? null : entry.getViewCount().longValue());
            writeDatabase("subscriptions", null, values);
        }
        return true;
    }


    /**
     * The caller owns the returned cursor and must close it. It selects the same nine columns as
     * getSubscriptionsList, without the counts, newest publishtime first.
     */
    public Cursor getSubsList() {
        String query = "SELECT timestamp, deviceid, channelid, subscriptionid, channelname, privacystatus, subscribetime, videoid, publishtime" +
                " FROM subscriptions ORDER BY publishtime DESC";
        return this.database.rawQuery(query, null);

    }

    /**
     * The cursor is read with a plain moveToNext loop, so an empty table gives an empty list.
     */
    public ArrayList<String> getDistinctSubIDs() {

        ArrayList<String> distinct_sub_ids = new ArrayList<String>();

        String query = "SELECT DISTINCT subscriptionid FROM subscriptions";
        Cursor cursor = this.database.rawQuery(query, null);

        while(cursor.moveToNext())
        {
            distinct_sub_ids.add(cursor.getString(0));
        }
        cursor.close();

        return distinct_sub_ids;

    }

    /**
     * Builds one object per row, newest publishtime first. The likes, comments and viewcount
     * columns are not selected, so these objects get no counts from the database.
     */
    public ArrayList<UserSubscriptionsObject> getSubscriptionsList()
    {
        ArrayList<UserSubscriptionsObject> entries = new ArrayList<UserSubscriptionsObject>();

        String query = "SELECT timestamp, deviceid, channelid, subscriptionid, channelname, privacystatus, subscribetime, videoid, publishtime" +
                " FROM subscriptions ORDER BY publishtime DESC";
        Cursor cursor = this.database.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            UserSubscriptionsObject entry = new UserSubscriptionsObject();
            entry.setTimestamp(cursor.getLong(0));
            entry.setDevice_id(cursor.getString(1));
            entry.setChannel_id(cursor.getString(2));
            entry.setSubscription_id(cursor.getString(3));
            entry.setChannel_name(cursor.getString(4));
            entry.setPrivacy_status(cursor.getString(5));
            entry.setSubscribe_time(cursor.getLong(6));
            entry.setVideo_id(cursor.getString(7));
            entry.setPublish_time(cursor.getLong(8));

            entries.add(entry);
        }

        cursor.close();
        
        return entries;

    }
}
