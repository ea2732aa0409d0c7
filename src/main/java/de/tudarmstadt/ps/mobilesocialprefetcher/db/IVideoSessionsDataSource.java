/*
 * Syncable store of video viewing sessions: create a session from a base URL, mark it closed, and
 * read it back by its int id.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db;

import android.database.Cursor;

public interface IVideoSessionsDataSource extends SyncableDataSource {

  public int insertNewSession(String base_url);

  public void updateSessionClose(int session_id);

  public Cursor getVideoSessionById(int session_id);
}
