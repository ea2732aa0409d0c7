package de.tudarmstadt.ps.mobilesocialprefetcher.db;

/**
 * defines all possible trace events for the yt trace database
 */
public enum SessionEvents {

  SESSION_STARTS, SESSION_ENDS,
  VIDEO_PAUSED, VIDEO_SKIPPED, VIDEO_PLAYED,
  NETWORK_STATUS_CHANGE,
  /**
   * Rotation uses two separate constants, one per orientation, rather than one constant with a
   * flag.
   */
  DEVICE_ROTATED_HORIZIONTAL, DEVICE_ROTATED_VERTICAL,
  VIDEO_STOPPED_FIN,
  BUFFERING_START, BUFFERING_END;
}
