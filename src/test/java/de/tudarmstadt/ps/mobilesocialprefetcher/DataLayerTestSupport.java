/*
 * Test helpers that close and clear the static Facebook and YouTube connection helpers by
 * reflection.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher;

import android.database.sqlite.SQLiteOpenHelper;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;

import java.lang.reflect.Field;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/** Fresh database singletons for each data-layer test. */
public final class DataLayerTestSupport {

  private DataLayerTestSupport() {}

  /**
   * A rule that closes and forgets both connection singletons before and after each test, so every
   * test opens its own database files (each Robolectric test has its own application and data
   * directory).
   */
  public static TestRule freshDatabases() {
    return new ExternalResource() {
      @Override protected void before() throws Exception {
        resetDatabases();
      }

      @Override protected void after() {
        try {
          resetDatabases();
        } catch (Exception e) {
          // after() cannot throw checked exceptions, so a failed reset surfaces as an
          // AssertionError.
          throw new AssertionError(e);
        }
      }
    };
  }

  private static void resetDatabases() throws Exception {
    // The two singletons are kept in fields with different names.
    reset(FacebookDbConnection.class, "sInstance");
    reset(YouTubeDbConnection.class, "databaseHelper");
  }

  /**
   * Reads the static field, which must hold a SQLiteOpenHelper or null. It closes the helper if
   * one is set, then clears the field so the next use builds a new one.
   */
  private static void reset(Class<?> type, String field) throws Exception {
    Field f = type.getDeclaredField(field);
    f.setAccessible(true);
    SQLiteOpenHelper helper = (SQLiteOpenHelper) f.get(null);
    if (helper != null) {
      helper.close();
    }
    f.set(null, null);
  }
}
