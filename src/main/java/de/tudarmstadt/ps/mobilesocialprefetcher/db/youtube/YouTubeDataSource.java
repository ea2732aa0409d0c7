package de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.preference.PreferenceManager;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.AbsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DateTimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    Base class for all YouTube based DataSource classes.
    implements a method getUnsyncedRows() from AbsDataSource class. It queries the database and provides the result
    in a structured JSON format.
    The idea is -> Descendants of this class need to define String defineQuery() and JSONObject onCursorPositionChanged(Cursor cursor).
    A "do while loop" is running over at most COUNT retrieved query entries and creates a structured json.
    Keeps track of the highest timestamp seen in the query.
*/
public abstract class YouTubeDataSource extends AbsDataSource {
    protected Cursor cursor;
    protected long size;
    protected long lastTimeStamp;
    /**
     * Rows read per getUnsyncedRows call, beyond which only rows sharing the last timestamp are
     * read; the rest stay above lastTimeStamp for the next call.
     */
    public static final int COUNT = 1000;

    //take the result set and iterate through it, by checking if any further row is available: if so retrieve it
    @Override
    public JSONObject getUnsyncedRows() {
        // -1 is the sentinel the single-argument subclass constructors pass.
        if (lastTimeStamp == -1) {
            throw new RuntimeException(("timestamp not passed in constructor!"));
        }
        int amountOfRows = COUNT;
        // defineQuery reads lastTimeStamp, so the query must be built before the loop raises it.
        Cursor cursor = database.rawQuery(defineQuery(), null);

        JSONArray array = new JSONArray();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Counting down before the body means COUNT rows are read before the loop stops,
                // e.g. 1000 rows, not 999, plus the further rows sharing the last row's timestamp,
                // since the next call only reads rows strictly newer than it.
                amountOfRows--;
                try {
                    // lastTimeStamp advances even when the JSON conversion below throws, so that
                    // row counts as passed over.
                    long ts = cursor.getLong(getColumnIndexForTimestamp(cursor));
                    if (ts > lastTimeStamp) {
                        lastTimeStamp = ts;
                    }
                    JSONObject jsonObject = onCursorPositionChanged(cursor);
                    if (jsonObject != null) {
                        array.put(jsonObject);
                    }
                } catch (JSONException e) {
                    Logger.log(YouTubeDataSource.class.getName(), LogLevel.ERROR, e.toString());
                }

            } while (cursor.moveToNext() && (amountOfRows > 0
                    || cursor.getLong(getColumnIndexForTimestamp(cursor)) == lastTimeStamp));
        }
        if (cursor != null) {
            cursor.close();
        }
        JSONObject object = new JSONObject();
        // With no rows, an empty object without the key is returned.
        if (array.length() > 0) {
            try {
                object.put(defineKey(), array);
            } catch (JSONException e) {
                Logger.log(YouTubeDataSource.class.getName(), LogLevel.ERROR, e.toString());
            }

        }
        return object;
    }

    /**
     * Most subclass queries select timestamp first; override when it sits elsewhere.
     */
    protected int getColumnIndexForTimestamp(Cursor cursor) {
        return 0;
    }

    /**
     * postID is ignored. Stores the in-memory lastTimeStamp, so it belongs after getUnsyncedRows
     * and after the data has been delivered.
     */
    @Override
    public void setDataSynced(String postID) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(getContext().getString(defineTimestampKeyRes()), lastTimeStamp);
        editor.commit();
    }

    protected void writeDatabase(String tableName, String nullColumnHack, ContentValues contentValues) {
        // Rows that bring their own _id keep their existing timestamp.
        if (!contentValues.containsKey("_id")) {//no _id given: new row, so set the timestamp
            contentValues.put("timestamp", DateTimeUtil.getTimestamp());
        }
        try {
            // A failed insert falls back to updating the row with the same _id, and the error is
            // still logged.
            database.insertOrThrow(tableName, nullColumnHack, contentValues);
        } catch (SQLException e) {
            Integer _id = contentValues.getAsInteger("_id");
            String whereClause = "_id = ?";
            String[] whereArgs = {String.valueOf(_id)};
            database.update(tableName, contentValues, whereClause, whereArgs);
            Logger.log(YouTubeDbConnection.class.getName(), LogLevel.ERROR, e.toString());
        }
    }

    protected abstract String defineQuery();

    protected abstract JSONObject onCursorPositionChanged(Cursor cursor) throws JSONException;

    protected abstract String defineKey();

    protected abstract int defineTimestampKeyRes();

    /**
     * A timestamp of -1 means unset and makes getUnsyncedRows throw.
     */
    public YouTubeDataSource(IDbConnection dbHelper, long timestamp) {
        super(dbHelper);
        lastTimeStamp = timestamp;
    }
}
