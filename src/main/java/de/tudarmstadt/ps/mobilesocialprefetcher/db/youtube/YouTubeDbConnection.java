/*
 * Defines and manages the SQLite schema that stores monitored YouTube data: watch history, watch
 * later, playlists, subscriptions, their status tables, video trace events and video sessions.
 * Each table is described once as a static Table built from Column name/type pairs, and those same
 * descriptions drive onCreate, onUpgrade and reinitDB, so the three stay consistent. getInstance
 * hands out one shared connection per process, and destroy refuses to drop the database handle
 * while connections are still counted as open. Data sources read the public table and column names
 * to build their queries.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.AbsDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.StringJoinerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YouTubeDbConnection extends AbsDbConnection {

	public static final String TABLE_WATCH_HISTORY = "watchhistory";
	public static final String TABLE_WATCH_LATER = "watchlater";
	public static final String TABLE_PLAYLISTS = "playlists";
	public static final String TABLE_SUBSCRIPTIONS = "subscriptions";
	public static final String TABLE_SUBSCRIPTIONS_STATUS = "subscriptionsstatus";
	public static final String TABLE_PLAYLISTS_STATUS = "playlistsstatus";
	public static final String TABLE_VIDEO_TRACE_EVENTS = "videotraceevents";
	public static final String TABLE_VIDEO_SESSIONS = "videosessions";

	private static final String DATABASE_NAME = "youtubemonitor";
	private static final int DATABASE_VERSION = 5;

	/**
	 * Shared instance created lazily by getInstance; the Context passed on that first call is the
	 * one kept for every later caller.
	 */
	private static YouTubeDbConnection databaseHelper = null;

	public static final String
	COLUMN_UNIQUE_ID = "_id",
	
	COLUMN_DEVICE_ID = "deviceid",
	COLUMN_SESSION_ID = "session_id",
	COLUMN_PLAYLIST_ID = "playlistid",
	COLUMN_CHANNEL_NAME = "channelname",
	COLUMN_VIDEO_ID = "videoid",
	COLUMN_TIMESTAMP = "timestamp",

	COLUMN_CHANNEL_TITLE = "channeltitle", // 'channeltitle' in watchhistory
	COLUMN_VIEWED_ON = "viewedon", // 'viewedon' in watchhistory

	COLUMN_CHECKED_ON = "checkedon", // 'checkedon' in watchlater
	COLUMN_WL_VIDEO_STATUS = "wlvideostatus", // 'wlvideostatus' in watchlater

	COLUMN_CHANNEL_ID = "channelid", // 'channelid' in playlists, subscriptions
	COLUMN_PLAYLIST_TITLE = "playlisttitle", // 'playlisttitle' in playlists
	COLUMN_CREATE_TIME = "createtime", // 'createtime' in playlists
	COLUMN_ADD_TIME = "addtime", // 'addtime' in playlists
	COLUMN_PRIVACY_STATUS = "privacystatus", // 'privacystatus' in playlists, subscriptions

	COLUMN_EVENT_TYPE = "event_type",
	COLUMN_PLAYBACK_POSITION = "playback_position",
	COLUMN_SKIPPED_TO = "skipped_to",
	COLUMN_NETWORK_STATUS = "network_status",
	COLUMN_CREATED = "created",
	
	COLUMN_BASE_URL = "base_url",
	COLUMN_TIMESTAMP_BEGIN = "timestamp_begin",
	COLUMN_TIMESTAMP_END = "timestamp_end",
	COLUMN_STATUS = "status",

	COLUMN_SUBSCRIPTION_ID = "subscriptionid", // 'subscriptionid' in subscriptions
	COLUMN_SUBSCRIBE_TIME = "subscribetime", // 'subscribetime' in subscriptions
	COLUMN_SUBSCRIPTION_STATUS = "subscriptionstatus",

	COLUMN_PLAYLISTS_STATUS = "playliststatus",
	COLUMN_PUBLISH_TIME = "publishtime", // 'publishtime' in subscriptions
	
	COLUMN_LIKES = "likes",
	COLUMN_COMMENTS = "comments",
	COLUMN_VIEWCOUNT = "viewcount";

	/**
	 * toString yields the "name type" fragment that a column definition takes inside CREATE TABLE,
	 * for example "likes INTEGER".
	 */
	public static class Column {
		public final String name;
		public final String type;

		public Column(String name, String type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String toString() {
			return name + " " + type;
		}
	}

	/**
	 * Every table gets an implicit "_id INTEGER primary key autoincrement" column in front of the
	 * listed columns, so the lists below never name _id themselves.
	 */
	private static class Table {
		private static final String CREATE_TABLE_FORMAT = "CREATE TABLE IF NOT EXISTS %s (_id INTEGER primary key autoincrement, %s);";
		public final String name;
		private final List<Column> columns;

		public Table(String name, List<Column> columns) {
			this.name = name;
			// The list is copied so that later changes to the caller's list cannot alter the
			// schema.
			this.columns = new ArrayList<>(columns);
		}

		public String getCreateTableSQL() {
			// With the watch history table this gives "CREATE TABLE IF NOT EXISTS watchhistory
			// (_id INTEGER primary key autoincrement, deviceid TEXT, ...)". Because of IF NOT
			// EXISTS, running it on an existing table leaves that table and its columns unchanged.
			return String.format(CREATE_TABLE_FORMAT, name, StringJoinerUtil.joiner(columns, ", "));
		}

		public String getDeleteTableSQL() {
			return String.format("DROP TABLE IF EXISTS %s", name);
		}

		public List<Column> getColumns() {
			// Returns a copy, so callers cannot change the stored column list.
			return new ArrayList<>(columns);
		}
	}

	private static final Table TABLE_WATCH_HISTORY_CREATE = new Table(
			TABLE_WATCH_HISTORY,
			Arrays.asList(
					new Column(COLUMN_DEVICE_ID, "TEXT"),
					new Column(COLUMN_PLAYLIST_ID, "TEXT"),
					new Column(COLUMN_VIDEO_ID, "TEXT"),
					new Column(COLUMN_CHANNEL_TITLE, "TEXT"),
					new Column(COLUMN_VIEWED_ON, "FLOAT"),
					new Column(COLUMN_TIMESTAMP, "FLOAT")
			));

	private static final Table TABLE_WATCH_LATER_CREATE = new Table(
			TABLE_WATCH_LATER,
			Arrays.asList(
					new Column(COLUMN_DEVICE_ID, "TEXT"),
					new Column(COLUMN_PLAYLIST_ID, "TEXT"),
					new Column(COLUMN_VIDEO_ID, "TEXT"),
					new Column(COLUMN_CHANNEL_TITLE, "TEXT"),
					new Column(COLUMN_CHECKED_ON, "FLOAT"),
					new Column(COLUMN_TIMESTAMP, "FLOAT"),
					new Column(COLUMN_WL_VIDEO_STATUS, "TEXT")
			));

	private static final Table TABLE_PLAYLISTS_CREATE = new Table(
			TABLE_PLAYLISTS,
			Arrays.asList(
					new Column(COLUMN_DEVICE_ID, "TEXT"),
					new Column(COLUMN_CHANNEL_ID, "TEXT"),
					new Column(COLUMN_PLAYLIST_ID, "TEXT"),
					new Column(COLUMN_PLAYLIST_TITLE, "TEXT"),
					new Column(COLUMN_PRIVACY_STATUS, "TEXT"),
					new Column(COLUMN_CREATE_TIME, "FLOAT"),
					new Column(COLUMN_VIDEO_ID, "TEXT"),
					new Column(COLUMN_ADD_TIME, "FLOAT"),
					new Column(COLUMN_TIMESTAMP, "FLOAT")
			));

	private static final Table TABLE_SUBSCRIPTIONS_STATUS_CREATE = new Table(
			TABLE_SUBSCRIPTIONS_STATUS,
			Arrays.asList(
					new Column(COLUMN_DEVICE_ID, "TEXT"),
					new Column(COLUMN_CHANNEL_ID, "TEXT"),
					new Column(COLUMN_SUBSCRIPTION_ID, "TEXT"),
					new Column(COLUMN_SUBSCRIPTION_STATUS, "TEXT"),
					new Column(COLUMN_TIMESTAMP, "FLOAT")
			));

	private static final Table TABLE_PLAYLISTS_STATUS_CREATE = new Table(
			TABLE_PLAYLISTS_STATUS,
			Arrays.asList(
					new Column(COLUMN_DEVICE_ID, "TEXT"),
					new Column(COLUMN_CHANNEL_ID, "TEXT"),
					new Column(COLUMN_PLAYLIST_ID, "TEXT"),
					new Column(COLUMN_PLAYLISTS_STATUS, "TEXT"),
					new Column(COLUMN_TIMESTAMP, "FLOAT")
			));

	/**
	 * The likes, comments and viewcount columns are created directly on a fresh install; databases
	 * created earlier get them through the ALTER TABLE statements in onUpgrade.
	 */
	private static final Table TABLE_SUBSCRIPTIONS_CREATE = new Table(
			TABLE_SUBSCRIPTIONS,
			Arrays.asList(
					new Column(COLUMN_DEVICE_ID, "TEXT"),
					new Column(COLUMN_CHANNEL_ID, "TEXT"),
					new Column(COLUMN_SUBSCRIPTION_ID, "TEXT"),
					new Column(COLUMN_CHANNEL_NAME, "TEXT"),
					new Column(COLUMN_PRIVACY_STATUS, "TEXT"),
					new Column(COLUMN_SUBSCRIBE_TIME, "FLOAT"),
					new Column(COLUMN_VIDEO_ID, "TEXT"),
					new Column(COLUMN_PUBLISH_TIME, "FLOAT"),
					new Column(COLUMN_LIKES, "INTEGER"),
					new Column(COLUMN_COMMENTS, "INTEGER"),
					new Column(COLUMN_VIEWCOUNT, "INTEGER"),
					new Column(COLUMN_TIMESTAMP, "FLOAT")
			));

	private static final Table TABLE_VIDEO_TRACE_EVENTS_CREATE = new Table(
			TABLE_VIDEO_TRACE_EVENTS,
			Arrays.asList(
					new Column(COLUMN_SESSION_ID, "INTEGER"),
					new Column(COLUMN_EVENT_TYPE, "TEXT"),
					new Column(COLUMN_PLAYBACK_POSITION, "TEXT"),
					new Column(COLUMN_SKIPPED_TO, "TEXT"),
					new Column(COLUMN_NETWORK_STATUS, "TEXT"),
					new Column(COLUMN_CREATED, "FLOAT"),
					new Column(COLUMN_TIMESTAMP, "FLOAT")
			));

	private static final Table TABLE_VIDEO_SESSIONS_CREATE = new Table(
			TABLE_VIDEO_SESSIONS,
			Arrays.asList(
					new Column(COLUMN_BASE_URL, "TEXT"),
					new Column(COLUMN_TIMESTAMP_BEGIN, "TEXT"),
					new Column(COLUMN_TIMESTAMP_END, "TEXT"),
					new Column(COLUMN_STATUS, "TEXT"),
					new Column(COLUMN_TIMESTAMP, "FLOAT")
			));

	private Context context;

	/**
	 * Synchronized so that concurrent first calls cannot create two helpers for the same database
	 * file.
	 */
	public static synchronized YouTubeDbConnection getInstance(Context context) {
		if (databaseHelper == null) {
			databaseHelper = new YouTubeDbConnection(context, DATABASE_NAME, DATABASE_VERSION);
		}
		return databaseHelper;
	}

	protected YouTubeDbConnection(Context context, String databaseName, int databaseVersion) {
		super(context, databaseName, null, databaseVersion);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_WATCH_HISTORY_CREATE.getCreateTableSQL());
		db.execSQL(TABLE_WATCH_LATER_CREATE.getCreateTableSQL());
		db.execSQL(TABLE_PLAYLISTS_CREATE.getCreateTableSQL());
		db.execSQL(TABLE_SUBSCRIPTIONS_CREATE.getCreateTableSQL());
		db.execSQL(TABLE_SUBSCRIPTIONS_STATUS_CREATE.getCreateTableSQL());
		db.execSQL(TABLE_PLAYLISTS_STATUS_CREATE.getCreateTableSQL());
		db.execSQL(TABLE_VIDEO_TRACE_EVENTS_CREATE.getCreateTableSQL());
		db.execSQL(TABLE_VIDEO_SESSIONS_CREATE.getCreateTableSQL());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The version thresholds come from integer resources, not from constants here, so they
		// must stay in step with DATABASE_VERSION. For example, with a threshold of 4, an upgrade
		// from 3 to 5 runs this block, but an upgrade from 4 to 5 skips it.
		int versionNumberOld = context.getResources().getInteger(R.integer.version_number_oldest);

		if (oldVersion < versionNumberOld && newVersion >= versionNumberOld) {
		
			// Each CREATE has its own try block, so if the trace table fails, the sessions table
			// is still attempted. Errors are logged and not rethrown, so the upgrade finishes even
			// when a table could not be created.
			try{
				db.execSQL(TABLE_VIDEO_TRACE_EVENTS_CREATE.getCreateTableSQL());
			} catch (Exception ex){
				Logger.log(YouTubeDbConnection.class.getName(), LogLevel.ERROR, ex.toString());
			}
			
			try{
				db.execSQL(TABLE_VIDEO_SESSIONS_CREATE.getCreateTableSQL());
			} catch (Exception ex){
				Logger.log(YouTubeDbConnection.class.getName(), LogLevel.ERROR, ex.toString());
			}
			
		}

		int versionNumberNew = context.getResources().getInteger(R.integer.version_number_new);
		
		if (oldVersion < versionNumberNew && newVersion >= versionNumberNew) {
			
			// All three ALTERs share one try block. If the first fails, for example because the
			// column already exists, the remaining two are skipped, and the error is only logged.
			try{
				db.execSQL("ALTER TABLE " + TABLE_SUBSCRIPTIONS + " ADD " + YouTubeDbConnection.COLUMN_LIKES + " INTEGER");
				db.execSQL("ALTER TABLE " + TABLE_SUBSCRIPTIONS + " ADD " + YouTubeDbConnection.COLUMN_COMMENTS + " INTEGER");
				db.execSQL("ALTER TABLE " + TABLE_SUBSCRIPTIONS + " ADD " + YouTubeDbConnection.COLUMN_VIEWCOUNT + " INTEGER");
			} catch (Exception ex){
				Logger.log(YouTubeDbConnection.class.getName(), LogLevel.ERROR, ex.toString());
			}
			
		}

	}

	@Override
	public void destroy() {
		synchronized (this) {
			synchronized (this) {
				// Throws while the base class still counts open connections; the handle is cleared
				// only when none remain.
				if (getOpenConnectionsCount() > 0) {
					throw new IllegalStateException(context.getString(R.string.database_still_open_exception));
				}
				database = null;
			}
		}
	}

	@Override
	public void reinitDB() {
		// Deletes all stored data: every table is dropped and then recreated empty. The drops must
		// come first, because the IF NOT EXISTS creates would otherwise keep the old tables and
		// rows.
		openDatabase();

		database.execSQL(TABLE_PLAYLISTS_CREATE.getDeleteTableSQL());
		database.execSQL(TABLE_WATCH_HISTORY_CREATE.getDeleteTableSQL());
		database.execSQL(TABLE_WATCH_LATER_CREATE.getDeleteTableSQL());
		database.execSQL(TABLE_SUBSCRIPTIONS_CREATE.getDeleteTableSQL());
		database.execSQL(TABLE_PLAYLISTS_STATUS_CREATE.getDeleteTableSQL());
		database.execSQL(TABLE_SUBSCRIPTIONS_STATUS_CREATE.getDeleteTableSQL());
		database.execSQL(TABLE_VIDEO_TRACE_EVENTS_CREATE.getDeleteTableSQL());
		database.execSQL(TABLE_VIDEO_SESSIONS_CREATE.getDeleteTableSQL());

		database.execSQL(TABLE_PLAYLISTS_CREATE.getCreateTableSQL());
		database.execSQL(TABLE_WATCH_HISTORY_CREATE.getCreateTableSQL());
		database.execSQL(TABLE_WATCH_LATER_CREATE.getCreateTableSQL());
		database.execSQL(TABLE_SUBSCRIPTIONS_CREATE.getCreateTableSQL());
		database.execSQL(TABLE_PLAYLISTS_STATUS_CREATE.getCreateTableSQL());
		database.execSQL(TABLE_SUBSCRIPTIONS_STATUS_CREATE.getCreateTableSQL());
		database.execSQL(TABLE_VIDEO_TRACE_EVENTS_CREATE.getCreateTableSQL());
		database.execSQL(TABLE_VIDEO_SESSIONS_CREATE.getCreateTableSQL());

		// The database opened at the start is closed again once both passes have finished.
		closeDatabase();
	}

	@Override
	public Context getContext() {
		return context;
	}

}
