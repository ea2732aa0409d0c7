/*
 * Base for table-level data sources: it borrows the shared SQLiteDatabase from an IDbConnection
 * and keeps it in the protected field that subclasses query. It also reaches the helper's Context
 * to hash the device id.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.tudarmstadt.ps.mobilesocialprefetcher.util.Phone;

public abstract class AbsDataSource implements SyncableDataSource {

  protected SQLiteDatabase database;
  private IDbConnection dbHelper;

  protected AbsDataSource(IDbConnection dbHelper) {
    this.dbHelper = dbHelper;
  }

  @Override public void openDatabase() {
    database = dbHelper.openDatabase();
  }

  @Override public void closeDatabase() {
    // The field is cleared only when the helper really closed the database, that is when its open
    // count reached zero.
    if (database != null && dbHelper.closeDatabase()) {
      database = null;
    }
  }

  protected Context getContext() {
    return dbHelper.getContext();
  }

  public String getHashedDeviceId() {
    return Phone.getHashedDeviceId(getContext());
  }
}
