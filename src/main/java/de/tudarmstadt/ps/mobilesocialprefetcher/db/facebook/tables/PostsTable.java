/*
 * Names the POSTS table and its columns, and holds the SQL that creates the table. Other code can
 * use these constants instead of typing the table and column names by hand.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.tables;

/**
 * Class to represent database table POSTS
 */
public class PostsTable {
    public static final String TABLE_NAME = "POSTS";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_LIKES = "likes";
    public static final String COLUMN_FRIEND_LIKES = "friend_likes";
    public static final String COLUMN_COMMENTS = "comments";
    public static final String COLUMN_FRIEND_COMMENTS = "friend_comments";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_CREATED_TIME = "created_time";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_ACTOR_ID = "actor_id";
    public static final String COLUMN_VIDEO_ID = "videoid";
    public static final String COLUMN_SYNCED_WITH_SERVER = "server_synced";

    /**
     * IF NOT EXISTS makes it harmless to run this more than once, but an existing POSTS table is
     * kept as it is, so changes made here never reach it. id is a TEXT primary key. Inserting a
     * row without videoid, created_time or type fails because those columns are NOT NULL.
     */
    public static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
            "(" + COLUMN_ID + " TEXT PRIMARY KEY" + ", "+
            COLUMN_VIDEO_ID + " TEXT NOT NULL" + ", "+
            COLUMN_CREATED_TIME + " TEXT NOT NULL" + ", " +
            COLUMN_TYPE + " INTEGER NOT NULL" + ", " +
            COLUMN_MESSAGE + " TEXT" + ", " +
            COLUMN_ACTOR_ID + " INTEGER" + ", " +
            COLUMN_URL + " TEXT" + ", " +
            COLUMN_NAME + " TEXT" + ", " +
            COLUMN_LIKES + " INTEGER" + ", " +
            COLUMN_FRIEND_LIKES + " INTEGER" + ", " +
            COLUMN_COMMENTS + " INTEGER"+ ", " +
            COLUMN_FRIEND_COMMENTS + " INTEGER"+ ", " +
            COLUMN_SYNCED_WITH_SERVER + " BOOLEAN" +
            ");";
}
