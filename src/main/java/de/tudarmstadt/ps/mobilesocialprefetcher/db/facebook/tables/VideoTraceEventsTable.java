/*
 * Names the VIDEO_TRACE_EVENTS table and its columns, and holds the SQL that creates the table.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.tables;

/**
 * Class to represent database table VIDEO_TRACE_EVENTS
 */
public class VideoTraceEventsTable {
    public static final String TABLE_NAME  = "VIDEO_TRACE_EVENTS";
    public static final String COLUMN_ID    = "id";
    public static final String COLUMN_SESSION_ID  = "session_id";
    public static final String COLUMN_EVENT_TYPE = "event_type";
    public static final String COLUMN_PLAYBACK_POSITION = "playback_position";
    public static final String COLUMN_SKIPPED_TO = "skipped_to";
    public static final String COLUMN_NETWORK_STATUS = "network_status";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_SYNCED_WITH_SERVER = "synced_with_server";

    /**
     * session_id has no foreign-key clause, so the database does not enforce a link to any other
     * table. playback_position and skipped_to are stored as TEXT. IF NOT EXISTS keeps an existing
     * table unchanged.
     */
    public static final String CREATE_DATABASE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " ( " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"   +
            ", " + COLUMN_SESSION_ID + " INTEGER" +
            ", " + COLUMN_EVENT_TYPE  + " TEXT" +
            ", " + COLUMN_PLAYBACK_POSITION + " TEXT" +
            ", " + COLUMN_SKIPPED_TO + " TEXT" +
            ", " + COLUMN_NETWORK_STATUS + " TEXT" +
            ", " + COLUMN_TIMESTAMP + " TEXT" +
            ", " + COLUMN_SYNCED_WITH_SERVER + " BOOLEAN" +
            "  ); ";
}
