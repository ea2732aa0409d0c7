/*
 * Checks the SQLite layer in two ways: the app's start must build both database files with their
 * full table sets, and one IDbConnection shared by several data sources must keep a single handle
 * open until the last user closes it. Tests run under a plain Application, so no app start opens
 * the databases first. The first test switches to SocialMonitorApplication to get the real start.
 * Table names are read back from each file's sqlite_master through a separate read-only handle.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.application.SocialMonitorApplication;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PostsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.SystemEventsDataSource;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabasesTest {

  @Rule public final TestRule databases = DataLayerTestSupport.freshDatabases();

  private final Context context = RuntimeEnvironment.getApplication();

  /** The app's start opens and closes each connection once (SocialMonitorApplication.initDatabases). */
  @Test @Config(application = SocialMonitorApplication.class)
  public void appStartCreatesBothDatabasesWithAllTables() {
    // Robolectric started the app before the rule dropped connections left by earlier tests, so
    // the start runs again here on this test's own app.
    RuntimeEnvironment.getApplication().onCreate();

    // Set.equals compares content only, so the order of the TreeSet does not matter, but an extra
    // or missing table does.
    assertEquals(Set.of("POSTS", "PREFETCHED_VIDEOS", "VIDEO_SESSIONS", "VIDEO_TRACE_EVENTS", "SYSTEM_EVENTS"),
        tables("social_prefetcher.db"));
    assertEquals(Set.of("watchhistory", "watchlater", "playlists", "subscriptions", "subscriptionsstatus",
        "playlistsstatus", "videotraceevents", "videosessions"), tables("youtubemonitor"));
  }

  /** Sources share one handle; only the close that ends the last use really closes it. */
  @Test public void sharedConnectionStaysOpenUntilItsLastUserCloses() {
    IDbConnection fbDb = new DbConnectionFactory().create(DbConnectionFactory.PREFETCHER, context);
    PostsDataSource posts = new PostsDataSource(fbDb);
    SystemEventsDataSource events = new SystemEventsDataSource(fbDb);
    posts.openDatabase();
    events.openDatabase();
    // Opening the connection here adds a third user, so its own close returns false while the two
    // sources still hold it: a close only counts down until the last one.
    SQLiteDatabase shared = fbDb.openDatabase();
    assertFalse(fbDb.closeDatabase());

    // After events closes, posts still holds the handle, so it stays open and a query through
    // posts still works.
    events.closeDatabase();
    assertTrue(shared.isOpen());
    assertTrue(posts.allEntriesSynced());

    // posts is the last user, so this close really closes the shared handle.
    posts.closeDatabase();
    assertFalse(shared.isOpen());
    // An extra close neither fails nor reports a close.
    assertFalse(fbDb.closeDatabase());
  }

  /**
   * Opens the file directly, not through the app's connection classes, so the check does not touch
   * their open count.
   */
  private Set<String> tables(String name) {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null,
        SQLiteDatabase.OPEN_READONLY);
    Set<String> result = new TreeSet<>();
    // SQLite's internal sqlite_ tables and Android's android_metadata are left out, so only tables
    // the app created remain.
    Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'"
        + " AND name != 'android_metadata'", null);
    while (c.moveToNext()) {
      result.add(c.getString(0));
    }
    c.close();
    db.close();
    return result;
  }
}
