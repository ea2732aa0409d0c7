/*
 * Reference-counts one SQLiteOpenHelper database so several users can share a single handle. Each
 * openDatabase must be matched by one closeDatabase, and the database is closed only when the last
 * user lets go.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbsDbConnection extends SQLiteOpenHelper implements IDbConnection {

  protected SQLiteDatabase database;
  private int openConnections = 0;

  protected AbsDbConnection(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  protected int getOpenConnectionsCount() {
    return openConnections;
  }

  @Override public SQLiteDatabase openDatabase() {
    synchronized (this) {
      // Only the first open after a full close calls getWritableDatabase, which may run onCreate
      // or onUpgrade.
      if (database == null) {
        database = getWritableDatabase();
      }
      openConnections++;
      return database;
    }
  }

  @Override public boolean closeDatabase() {
    synchronized (this) {
      boolean closed = false;
      // Extra closes never push the count below zero.
      if (openConnections > 0) {
        openConnections--;
      }
      // Example: two callers open, so the count is 2. The first close returns false and keeps the
      // handle; the second brings the count to 0, closes the database and returns true.
      if (database != null && openConnections == 0) {
        database.close();
        database = null;
        closed = true;
      }
      return closed;
    }
  }

}
