/*
 * Syncable store for the event timeline of video sessions. Each insert method records one kind of
 * playback event against a session_id, mostly together with the current playback position, and
 * getTraceEventsBySessionId reads a session's events back as a Cursor.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.db;

import android.database.Cursor;

public interface IVideoTraceEventsDataSource extends SyncableDataSource {

  //insert events of a tracing session e.g. video paused, video started, video skipped ...

  public void insertSessionStartsEvent(int session_id, String network_status);

  public void insertSessionEndsEvent(int session_id, int playback_position, String status);

  public void insertVideoBufferingStartEvent(int session_id, int playback_position);

  public void insertVideoBufferingEndEvent(int session_id, int playback_position);

  public void insertVideoPausedEvent(int session_id, int playback_position);

  public void insertVideoPlayedEvent(int session_id, int playback_position);

  public void insertNetworkStatusChangeEvent(int session_id, int playback_position,
      String network_status);

  /**
   * Takes the position the skip started from and the position it landed on, instead of a single
   * playback position.
   */
  public void insertVideoSkippedEvent(int session_id, int start_point, int end_point);

  public void insertVideoFinishedEvent(int session_id, int playback_position);

  public void insertDeviceRotatedEvent(int session_id, int playback_position, boolean isHorizontal);

  /**
   * Closing the returned Cursor is the caller's job.
   */
  public Cursor getTraceEventsBySessionId(int session_id);

}
