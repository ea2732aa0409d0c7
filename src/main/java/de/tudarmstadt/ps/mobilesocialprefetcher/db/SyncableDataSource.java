/*
 * Data source that opens and closes its database, exports unsynced rows as JSON and marks a row
 * synced by id.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db;

import org.json.JSONObject;

public interface SyncableDataSource {

  public void openDatabase();

  void closeDatabase();

  JSONObject getUnsyncedRows();

  void setDataSynced(String id);
}
