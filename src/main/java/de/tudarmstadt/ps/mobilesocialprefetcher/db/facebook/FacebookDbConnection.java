/*
 * Singleton, held in a static field, for the SQLite file that stores posts, prefetched videos,
 * video sessions, trace events and system events. It builds on the reference-counted open and
 * close of AbsDbConnection: onCreate makes the five tables, onUpgrade adds columns to older files,
 * reinitDB drops and recreates everything, and resetSyncedStatus clears the sync flags of one
 * table. getInstance must be called first, because it also stores the application Context that
 * getContext and destroy use.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.AbsDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

public class FacebookDbConnection extends AbsDbConnection {

  private final static String DATABASE_NAME = "social_prefetcher.db";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files; fresh installs
   * get the current schema from onCreate alone.
   */
  private final static int DATABASE_VERSION = 31;

  private Context context;

  private int openConnections = 0;

  private static FacebookDbConnection sInstance;

  protected FacebookDbConnection(Context context, String name, int version) {
    super(context, name, null, version);
  }

  /**
   * Synchronized so that concurrent first calls build only one instance. It keeps the application
   * context, so the contexts of later callers are ignored and an Activity passed in is not
   * retained.
   */
  public static synchronized IDbConnection getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new FacebookDbConnection(context.getApplicationContext(), DATABASE_NAME, DATABASE_VERSION);
      sInstance.context = context.getApplicationContext();
    }
    return sInstance;
  }

  /**
   * Throws while any open call is still unmatched; otherwise it only drops the cached database
   * reference.
   */
  @Override public synchronized void destroy() {
    if (getOpenConnectionsCount() > 0) {
      throw new IllegalStateException(getContext().getString(R.string.database_still_open));
    }
    database=null;
  }

  /**
   * {@inheritDoc}
   */
  @Override public void onCreate(SQLiteDatabase database) {

    // Create table if not exists POSTS
    database.execSQL("CREATE TABLE IF NOT EXISTS POSTS(id TEXT PRIMARY KEY, videoid TEXT NOT NULL, created_time TEXT NOT NULL, type INTEGER NOT NULL, message TEXT, actor_id INTEGER, url TEXT, name TEXT, likes INTEGER, friend_likes INTEGER, comments INTEGER, friend_comments INTEGER, " + "server_synced BOOLEAN" + ");");
    // POSTS already includes videoid here and tracks its sync state in server_synced, while the
    // other four tables use synced_with_server; resetSyncedStatus depends on that split. IF NOT
    // EXISTS makes running this method against existing tables harmless.
    Logger.log(FacebookDbConnection.class.getName(), LogLevel.WARNING, "Table POSTS is created.");

    // Create table if not exists PREFETCHED_VIDEOS
    database.execSQL("CREATE TABLE IF NOT EXISTS PREFETCHED_VIDEOS ( id INTEGER PRIMARY KEY AUTOINCREMENT ,link TEXT UNIQUE,videoid TEXT, file TEXT, "
        + "title TEXT, size TEXT, priority INTEGER, status TEXT, "
        + "retry_counter INTEGER, prefetched_timestamp TEXT, "
        + "synced_with_server BOOLEAN "
        + "); ");
    // The UNIQUE constraint on link makes a second insert of the same link fail.
    Logger.log(FacebookDbConnection.class.getName(), LogLevel.WARNING, "Table PREFETCHED_VIDEOS is created.");

    // Create table if not exists VIDEO_SESSIONS
    database.execSQL("CREATE TABLE IF NOT EXISTS VIDEO_SESSIONS ( id INTEGER PRIMARY KEY AUTOINCREMENT ,"
        + "base_url TEXT ,"
        + "timestamp_begin TEXT ,"
        + "timestamp_end TEXT ,"
        + "status TEXT, "
        + "synced_with_server BOOLEAN "
        + " ); ");
    Logger.log(FacebookDbConnection.class.getName(), LogLevel.WARNING, "Table VIDEO_SESSIONS is created.");

    // Create table if not exists VIDEO_TRACE_EVENTS
    database.execSQL("CREATE TABLE IF NOT EXISTS VIDEO_TRACE_EVENTS ( id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "session_id INTEGER, "
        + "event_type TEXT, "
        + "playback_position TEXT, "
        + "skipped_to TEXT, "
        + "network_status TEXT, "
        + "timestamp TEXT, "
        + "synced_with_server BOOLEAN "
        + " ); ");
    Logger.log(FacebookDbConnection.class.getName(), LogLevel.WARNING, "Table VIDEO_TRACE_EVENTS is created.");

    // Create table if not exists SYSTEM_EVENTS
    database.execSQL("CREATE TABLE IF NOT EXISTS SYSTEM_EVENTS ( id INTEGER PRIMARY KEY AUTOINCREMENT ,"
        + "event_type TEXT ,"
        + "created TEXT ,"
        + "battery_percentage INTEGER ,"
        + "battery_charging_status TEXT ,"
        + "battery_power_source INTEGER ,"
        + "screen_status TEXT, "
        + "boot_event TEXT, "
        + "traffic_cell TEXT, "
        + "traffic_total TEXT, "
        + "network_status TEXT, "
        + "synced_with_server BOOLEAN "
        + " ); ");
    Logger.log(FacebookDbConnection.class.getName(), LogLevel.WARNING, "Table SYSTEM_EVENTS is created.");
  }


  /**
   * resets all synced information
   *
   * @param table
   */
  public void resetSyncedStatus(String table) {
    // Writes through the shared database field, so a connection must be open first. The null where
    // clause resets every row of the given table.
    try {
      ContentValues cv = new ContentValues();
      cv.put("synced_with_server", 0);
      database.update(table, cv, null, null);
    } catch (Exception e) {
      // The POSTS table names its sync column differently
      ContentValues cv = new ContentValues();
      // SQLite rejects an update that names a missing column, and that failure is what switches
      // the method to this second column name.
      cv.put("server_synced", 0);
      database.update(table, cv, null, null);
    }
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The range test runs this step for any upgrade that crosses version 30, for example 29 to 31,
    // and skips it for 31 to 32.
    if (oldVersion <= 30 && newVersion > 30) {
      // Upgrading from 30 --> 31, add videoid field to POSTS and PREFETCHED_VIDEOS
      try {
        // Both ALTER statements share one try block. If the first fails, for instance because the
        // column already exists, the second is skipped and the error is only logged.
        db.execSQL("ALTER TABLE POSTS ADD videoid TEXT");
        db.execSQL("ALTER TABLE PREFETCHED_VIDEOS ADD videoid TEXT");
      } catch (Exception ex) {
        Logger.log(FacebookDbConnection.class.getName(), LogLevel.ERROR, ex.toString());
      }

    }
  }

  /**
   * Opening first raises the reference count, so the handle stays valid while all five tables are
   * dropped and recreated; the matching close lowers it again. Every stored row is lost.
   */
  @Override public void reinitDB() {
    openDatabase();
    database.execSQL("DROP TABLE IF EXISTS POSTS");
    database.execSQL("DROP TABLE IF EXISTS PREFETCHED_VIDEOS");
    database.execSQL("DROP TABLE IF EXISTS VIDEO_TRACE_EVENTS");
    database.execSQL("DROP TABLE IF EXISTS VIDEO_SESSIONS");
    database.execSQL("DROP TABLE IF EXISTS SYSTEM_EVENTS");
    onCreate(database);
    closeDatabase();
  }

  public Context getContext() {
    return context;
  }
}
