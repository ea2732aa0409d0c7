/*
 * Owns the single SQLite database file that holds the cache table, created through getInstance and
 * shared by every Cache. Users bind before work and release after; the count decides when the
 * connection closes, and a later getWritableDatabase reopens it.
 */
package com.norlania.intellicache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Process-wide SQLite database of the cache. Each bind must be matched by a release; the
 * connection is closed when the last one is released.
 */
public class Database extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "intellicache.db";
    /**
     * A higher version runs onUpgrade, which drops every row.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * One row per cache file: the byte range [start, start + length) of the video stored under
     * base_url, the video's total length and the time the file was last written.
     */
    static final String TABLE_CACHE = "CACHE";

    /**
     * Set once and guarded by the class lock that getInstance takes.
     */
    private static Database instance;
    /**
     * Number of users currently bound; only bind and release change it, both under this object's
     * lock.
     */
    private int bindings = 0;

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized Database getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to the activity or
            // service that first asked for it.
            instance = new Database(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id is what Cache.mergeCacheFiles sorts on to find the newest row.
        db.execSQL("CREATE TABLE " + TABLE_CACHE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, base_url TEXT NOT NULL, "
                + "start INTEGER NOT NULL, length INTEGER NOT NULL, file TEXT NOT NULL, total INTEGER NOT NULL, "
                + "timestamp INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table forgets every row but leaves the cache files on disk.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
        onCreate(db);
    }

    public synchronized void bind() {
        bindings++;
    }

    public synchronized void release() {
        // The bindings > 0 check keeps an extra release from driving the count negative; only the
        // release that brings it to zero closes the connection.
        if (bindings > 0 && --bindings == 0) {
            close();
        }
    }

    /**
     * Deletes every row; the files stay where they are.
     */
    public synchronized void clear() {
        getWritableDatabase().delete(TABLE_CACHE, null, null);
    }
}
