/*
 * Contract for a shared SQLite connection: reference-counted open and close, teardown, the owning
 * Context and a full schema reset.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public interface IDbConnection {

  SQLiteDatabase openDatabase();

  boolean closeDatabase();

  void destroy();

  Context getContext();

  public void reinitDB();
}
