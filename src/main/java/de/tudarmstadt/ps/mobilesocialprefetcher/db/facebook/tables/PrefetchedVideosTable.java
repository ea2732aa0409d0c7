/*
 * Names the PREFETCHED_VIDEOS table and its columns, and holds the SQL that creates the table.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.tables;

/**
 * Class to represent database table PREFETCHED_VIDEOS
 */
public class PrefetchedVideosTable {
    public static final String TABLE_NAME  = "PREFETCHED_VIDEOS";
    public static final String COLUMN_ID    = "id";
    public static final String COLUMN_LINK  = "link";
    public static final String COLUMN_VIDEO_ID  = "videoid";
    public static final String COLUMN_FILE  = "file";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_RETRY_COUNTER = "retry_counter";
    public static final String COLUMN_PREFETCHED_DATE = "prefetched_timestamp";
    public static final String COLUMN_SYNCED_WITH_SERVER = "synced_with_server";

    /**
     * AUTOINCREMENT means SQLite never reuses an id, even after rows are deleted. Because link is
     * UNIQUE, inserting a second row with the same link breaks the constraint. size and
     * prefetched_timestamp are stored as TEXT, not numbers. IF NOT EXISTS leaves an existing table
     * unchanged.
     */
    public static final String CREATE_DATABASE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            " ( " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT "   +
            "," + COLUMN_LINK  + " TEXT UNIQUE" +
            "," + COLUMN_VIDEO_ID + " TEXT" +
            ", " + COLUMN_FILE  + " TEXT" +
            ", " + COLUMN_TITLE + " TEXT" +
            ", " + COLUMN_SIZE + " TEXT" +
            ", " + COLUMN_PRIORITY + " INTEGER" +
            ", " + COLUMN_STATUS + " TEXT"+
            ", " + COLUMN_RETRY_COUNTER + " INTEGER"+
            ", " + COLUMN_PREFETCHED_DATE + " TEXT"+
            ", " + COLUMN_SYNCED_WITH_SERVER + " BOOLEAN" +
            " ); ";
}
