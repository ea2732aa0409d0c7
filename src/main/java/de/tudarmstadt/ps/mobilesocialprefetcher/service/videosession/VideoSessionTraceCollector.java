/*
 * Writes single playback events for a video session into a trace-event store, one short
 * open/insert/close cycle per event: play, pause, skip, network change, rotation, finish,
 * buffering start and buffering end. The methods are independent and hold no state besides the
 * data source, so events can be recorded in any order.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.videosession;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.IVideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

public class VideoSessionTraceCollector
{

	private IVideoTraceEventsDataSource dataSource;

	public VideoSessionTraceCollector(IVideoTraceEventsDataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	public void videoPlayed(int sessionId, int playbackPosition)
	{
		Logger.log(this.getClass().getName(), LogLevel.INFO, "Video Played.");
		// The play, pause, skip and network-change events are dropped when the session id is zero
		// or negative, so events that arrive without a created session leave no trace row.
		if (sessionId > 0)
		{
			dataSource.openDatabase();
			dataSource.insertVideoPlayedEvent(sessionId, playbackPosition);
			dataSource.closeDatabase();
		}
	}

	public void videoPaused(int sessionId, int playbackPosition)
	{
		Logger.log(this.getClass().getName(), LogLevel.INFO, "Video Paused.");
		if (sessionId > 0)
		{
			dataSource.openDatabase();
			dataSource.insertVideoPausedEvent(sessionId, playbackPosition);
			dataSource.closeDatabase();
		}
	}

	public void videoSkipped(int sessionId, int playbackPosition, int skippedTo)
	{
		Logger.log(this.getClass().getName(), LogLevel.INFO, "Video Skipped.");
		if (sessionId > 0)
		{
			dataSource.openDatabase();
			dataSource.insertVideoSkippedEvent(sessionId, playbackPosition, skippedTo);
			dataSource.closeDatabase();
		}
	}

	/**
	 * Unlike its neighbours, this method writes no log line before storing the event.
	 */
	public void networkStatusChanged(int sessionId, int playbackPosition, String networkStatus)
	{
		if (sessionId > 0)
		{
			dataSource.openDatabase();
			dataSource.insertNetworkStatusChangeEvent(sessionId, playbackPosition, networkStatus);
			dataSource.closeDatabase();
		}
	}

	/**
	 * From here on the events are inserted without checking the session id, so a zero or negative
	 * id is passed to the store as it is.
	 */
	public void deviceRotated(int sessionId, int playbackPosition, boolean horizontal)
	{
		dataSource.openDatabase();
		dataSource.insertDeviceRotatedEvent(sessionId, playbackPosition, horizontal);
		dataSource.closeDatabase();
	}

	public void videoFinished(int videoSessionId, int currentPosition)
	{
		dataSource.openDatabase();
		dataSource.insertVideoFinishedEvent(videoSessionId, currentPosition);
		dataSource.closeDatabase();
	}

	public void videoBufferingStart(int videoSessionId, int currentPosition)
	{
		dataSource.openDatabase();
		dataSource.insertVideoBufferingStartEvent(videoSessionId, currentPosition);
		dataSource.closeDatabase();
		
	}

	public void videoBufferingEnd(int videoSessionId, int currentPosition)
	{
		dataSource.openDatabase();
		dataSource.insertVideoBufferingEndEvent(videoSessionId, currentPosition);
		dataSource.closeDatabase();
		
	}
	
	
	
	
	
}
