package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook;

import android.content.ContentValues;
import android.database.Cursor;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Time;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for accessing the SYSTEM_EVENTS table in the
 * database
 * 
 */
public class SystemEventsDataSource extends FacebookDataSource {

	/**
	 * default constructor
	 * 
	 * @param dbHelper
	 *            interface to database helper
	 */
	public SystemEventsDataSource(final IDbConnection dbHelper) {
		super(dbHelper);
	}

	@Override
	public String getTableName() {
		return "SYSTEM_EVENTS";
	}

	@Override
	public boolean allEntriesSynced() {
		// Every row still flagged 0 counts, whatever its event type; the cursor is used only for
		// its row count and is closed at once.
		Cursor c = database.query("SYSTEM_EVENTS", null,
		        "synced_with_server = 0", null, null, null, null);

		int amountUnsynced = c.getCount();
		c.close();

		return amountUnsynced == 0;
	}

	/**
	 * creates and inserts a db entry when android's battery status changes
	 * 
	 * @param batteryPercentage
	 *            current battery level in percent
	 * @param batteryChargingStatus
	 *            charging status
	 * @param batteryPowerSource
	 *            current power source
	 */
	public void insertBatChangedStatus(int batteryPercentage,
	        String batteryChargingStatus, String batteryPowerSource) {

		// All event types share this one table. Each insert sets only the columns of its own type
		// and leaves the rest unset. Every insert starts at synced_with_server 0, so
		// getUnsyncedRows picks it up.
		ContentValues cv = new ContentValues();
		cv.put("event_type", "BATTERY");
		cv.put("created", Time.getCurrentDateTime());
		cv.put("battery_percentage", batteryPercentage);
		cv.put("battery_charging_status", batteryChargingStatus);
		cv.put("battery_power_source", batteryPowerSource);
		cv.put("synced_with_server", 0);
		database.insert("SYSTEM_EVENTS", null, cv);
	}

	/**
	 * creates db entry  when user turns on or off the screen
	 * 
	 * @param screenStatus on/off
	 */
	public void insertScreenChangedStatus(String screenStatus) {

		ContentValues cv = new ContentValues();
		cv.put("event_type", "SCREEN");
		cv.put("created", Time.getCurrentDateTime());
		cv.put("screen_status", screenStatus);
		cv.put("synced_with_server", 0);
		database.insert("SYSTEM_EVENTS", null, cv);
	}

	/**
	 * creates db entry when our app has been woken up by the android boot handler
	 * 
	 * @param bootEvent the boot event, e.g. boot completed
	 */
	public void insertBootEvent(String bootEvent) {

		ContentValues cv = new ContentValues();
		cv.put("event_type", "BOOT");
		cv.put("created", Time.getCurrentDateTime());
		cv.put("boot_event", bootEvent);
		cv.put("synced_with_server", 0);
		database.insert("SYSTEM_EVENTS", null, cv);
	}

	/**
	 * creates db entry to store the current traffic data usage
	 * 
	 * @param mobileTrafficBytes
	 *            cellular traffic up and downloaded up to now
	 * @param totalTrafficBytes
	 *            total mobile traffic up to now
	 */
	public void insertTrafficStats(long mobileTrafficBytes,
	        long totalTrafficBytes) {

		ContentValues cv = new ContentValues();
		cv.put("event_type", "TRAFFIC");
		cv.put("created", Time.getCurrentDateTime());
		cv.put("traffic_cell", mobileTrafficBytes);
		cv.put("traffic_total", totalTrafficBytes);
		cv.put("synced_with_server", 0);
		database.insert("SYSTEM_EVENTS", null, cv);

	}

	/**
	 * creates a table entry in db when the network status changes
	 * @param networkStatus network state e.g. connected or disconnected
	 */
	public void insertNetworkStatusChangeEvent(String networkStatus) {

		ContentValues cv = new ContentValues();
		cv.put("event_type", "NETWORK");
		cv.put("created", Time.getCurrentDateTime());
		cv.put("network_status", networkStatus);
		cv.put("synced_with_server", 0);
		database.insert("SYSTEM_EVENTS", null, cv);
	}

	/**
	 * postID is the trace_id that getUnsyncedRows sent for this row. Once the row is flagged 1, it
	 * is left out of later batches.
	 */
	@Override
	public void setDataSynced(String postID) {
		// inserted on server, update affected row
		ContentValues cv = new ContentValues();
		cv.put("synced_with_server", 1);
		database.update("SYSTEM_EVENTS", cv,
		        "id=?", new String[] { postID });

	}

	@Override
	public JSONObject getUnsyncedRows() {
		Cursor c = database.query("SYSTEM_EVENTS", null,
		        "synced_with_server = 0", null, null, null, null);

		JSONArray array = new JSONArray();
		// if we have entries that should be synced to server, then this is
		// set to false
		boolean arrayEmpty = true;
		// A batch holds at most 200 rows. The rest stay flagged 0 and are returned by later calls,
		// once the sent rows have been marked through setDataSynced.
		while (c.moveToNext() && array.length() < MAX_JSON_SIZE) {

			arrayEmpty = false;

			try {
				JSONObject json = new JSONObject();
				json.put("trace_id",
				        c.getString(c.getColumnIndex("id")));
				json.put("created",
				        c.getString(c.getColumnIndex("created")));
				json.put(
				        "event_type",
				        c.getString(c.getColumnIndex("event_type")));
				// Columns that belong to other event types read as null here. JSONObject.put with
				// a null value removes the key, so each entry carries only the fields of its own
				// type.
				json.put("battery_percentage", c.getString(c
				        .getColumnIndex("battery_percentage")));
				json.put("battery_charging_status", c.getString(c
				        .getColumnIndex("battery_charging_status")));
				json.put("battery_power_source", c.getString(c
				        .getColumnIndex("battery_power_source")));
				json.put("boot_event", c.getString(c
				        .getColumnIndex("boot_event")));
				json.put(
				        "traffic_cellular",
				        c.getString(c.getColumnIndex("traffic_cell")));
				json.put(
				        "traffic_total",
				        c.getString(c.getColumnIndex("traffic_total")));
				json.put(
				        "screen_status",
				        c.getString(c.getColumnIndex("screen_status")));
				json.put(
				        "network_status",
				        c.getString(c.getColumnIndex("network_status")));

				array.put(json);
			} catch (JSONException e) {
				// A row that fails to convert is logged and skipped. It keeps its 0 flag, so it is
				// offered again next time.
				Logger.log(SystemEventsDataSource.class.getName(),
				        LogLevel.ERROR, e.toString());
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
				object.put("SYSTEM_EVENTS", array);
			} catch (JSONException e) {
				Logger.log(SystemEventsDataSource.class.getName(),
				        LogLevel.ERROR, e.toString());
			}
		}

		return object;
	}

	public void deleteTable() {
		// Removes every row, whether synced or not.
		database.delete("SYSTEM_EVENTS", null, null);
	}

}
