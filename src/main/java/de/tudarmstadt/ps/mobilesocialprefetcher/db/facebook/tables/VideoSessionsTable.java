/*
 * Names the VIDEO_SESSIONS table and its columns, and holds the SQL that creates the table.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.tables;

/**
 * Class to represent database table VIDEO_SESSIONS
 */
public class VideoSessionsTable {
    public static final String TABLE_NAME  = "VIDEO_SESSIONS";
    public static final String COLUMN_ID    = "id";
    public static final String COLUMN_BASE_URL  = "base_url";
    public static final String COLUMN_TIMESTAMP_BEGIN = "timestamp_begin";
    public static final String COLUMN_TIMESTAMP_END = "timestamp_end";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_SYNCED_WITH_SERVER = "synced_with_server";

    /**
     * The begin and end timestamps are TEXT, so any comparison between them is done on strings.
     * Only id has a constraint, and IF NOT EXISTS leaves an existing table untouched.
     */
    public static final String CREATE_DATABASE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " ( " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT "   +
            "," + COLUMN_BASE_URL + " TEXT" +
            " ," + COLUMN_TIMESTAMP_BEGIN  + " TEXT" +
            " ," + COLUMN_TIMESTAMP_END + " TEXT" +
            " ," + COLUMN_STATUS + " TEXT"+
            ", " + COLUMN_SYNCED_WITH_SERVER + " BOOLEAN" +
            "  ); ";
}
