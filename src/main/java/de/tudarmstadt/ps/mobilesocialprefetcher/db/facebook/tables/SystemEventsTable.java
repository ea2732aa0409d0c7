/*
 * Names the SYSTEM_EVENTS table and its columns, and holds the SQL that creates the table.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.tables;

/**
 * Class to represent database table SYSTEM_EVENTS
 *
 * Used to write system information such as battery percentage,
 * traffic connection and others.
 */
public class SystemEventsTable {
    public static final String TABLE_NAME  = "SYSTEM_EVENTS";
    public static final String COLUMN_ID    = "id";
    public static final String COLUMN_EVENT_TYPE = "event_type";
    public static final String COLUMN_CREATED_AT  = "created";
    public static final String COLUMN_BAT_PCT  = "battery_percentage";
    public static final String COLUMN_BAT_CHARGING_STATUS  = "battery_charging_status";
    public static final String COLUMN_BAT_POWER_SOURCE = "battery_power_source";
    public static final String COLUMN_SCREEN_STATUS = "screen_status";
    public static final String COLUMN_BOOT_EVENT = "boot_event";
    public static final String COLUMN_TRAFFIC_CELL = "traffic_cell";
    public static final String COLUMN_TRAFFIC_TOTAL = "traffic_total";
    public static final String COLUMN_NETWORK_STATUS = "network_status";
    public static final String COLUMN_SYNCED_WITH_SERVER = "synced_with_server";

    /**
     * Only id has a constraint, so any other column of a row may be NULL. Battery percentage and
     * power source are INTEGER, but the two traffic columns and network_status are TEXT. SQLite
     * has no separate boolean type, so the BOOLEAN column takes NUMERIC affinity. IF NOT EXISTS
     * makes this a no-op when the table already exists, so column changes here do not reach an
     * existing table.
     */
    public static final String CREATE_DATABASE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " ( " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT "   +
            "," + COLUMN_EVENT_TYPE  + " TEXT" +
            " ," + COLUMN_CREATED_AT + " TEXT" +
            " ," + COLUMN_BAT_PCT + " INTEGER" +
            " ," + COLUMN_BAT_CHARGING_STATUS + " TEXT" +
            " ," + COLUMN_BAT_POWER_SOURCE + " INTEGER" +
            " ," + COLUMN_SCREEN_STATUS + " TEXT"+
            ", " + COLUMN_BOOT_EVENT + " TEXT"+
            ", " + COLUMN_TRAFFIC_CELL + " TEXT"+
            ", " + COLUMN_TRAFFIC_TOTAL + " TEXT"+
            ", " + COLUMN_NETWORK_STATUS + " TEXT"+
            ", " + COLUMN_SYNCED_WITH_SERVER + " BOOLEAN" +
            "  ); ";
}
