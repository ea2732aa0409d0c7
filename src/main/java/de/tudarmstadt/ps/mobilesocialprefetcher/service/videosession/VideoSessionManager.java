/*
 * Records the lifecycle of video viewing sessions by creating and closing session rows in one data
 * source and writing matching start and end trace events into another. Each store access sits in
 * its own open/close pair. createSession chains into sessionStarts and closeSession into
 * sessionEnds, so one call records both the session row and its event.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.videosession;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.IVideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.IVideoTraceEventsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

public class VideoSessionManager
{

	private IVideoSessionsDataSource videoSessionsDataSource;
	private IVideoTraceEventsDataSource videoTraceEventsDataSource;

	public VideoSessionManager(IVideoSessionsDataSource videoSessionsDataSource, IVideoTraceEventsDataSource videoTraceEventsDataSource)
	{
		this.videoSessionsDataSource = videoSessionsDataSource;
		this.videoTraceEventsDataSource = videoTraceEventsDataSource;
	}

	public int createSession(String videoBaseUrl, String status)
	{
		videoSessionsDataSource.openDatabase();
		// If the insert yields an id of zero or below, sessionStarts writes no start event, but
		// the id is still returned to the caller.
		int sessionId = videoSessionsDataSource.insertNewSession(videoBaseUrl);
		videoSessionsDataSource.closeDatabase();

		sessionStarts(sessionId, status);
		return sessionId;
	}

	public void closeSession(int sessionId, int plabackPosition, String status)
	{
		videoSessionsDataSource.openDatabase();
		videoSessionsDataSource.updateSessionClose(sessionId);
		videoSessionsDataSource.closeDatabase();
		sessionEnds(sessionId, plabackPosition, status);
	}

	public void sessionEnds(int sessionId, int playbackPosition, String networkStatus)
	{
		Logger.log(this.getClass().getName(), LogLevel.INFO, "Session Ends.");
		// Only positive ids count as real sessions; for any other id just the log line is written.
		if (sessionId > 0)
		{
			videoTraceEventsDataSource.openDatabase();
			videoTraceEventsDataSource.insertSessionEndsEvent(sessionId, playbackPosition, networkStatus);
			videoTraceEventsDataSource.closeDatabase();
		}
	}

	public void sessionStarts(int sessionId, String networkStatus)
	{
		Logger.log(this.getClass().getName(), LogLevel.INFO, "Session Starts.");
		if (sessionId > 0)
		{
			videoTraceEventsDataSource.openDatabase();
			videoTraceEventsDataSource.insertSessionStartsEvent(sessionId, networkStatus);
			videoTraceEventsDataSource.closeDatabase();
		}
	}
}
