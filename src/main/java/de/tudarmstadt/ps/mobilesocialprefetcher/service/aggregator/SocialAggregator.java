/*
 * Builds JSON payloads for line and pie charts from locally stored Facebook video data. The line
 * chart pairs each requested day with per-day counts of watched sessions and collected posts. The
 * pie chart counts videos per actor and turns actor ids into names through FacebookActorCollector,
 * using the session given at construction. Each data source is opened, queried and closed within a
 * single call, and both builders sleep one second before returning data.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.aggregator;

import com.facebook.Session;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.IDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PostsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.VideoSessionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.VideoPublisherStatistic;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.VideoStatistic;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook.FacebookActorCollector;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialAggregator {
	/**
	 * Null when the one-argument constructor is used; only the pie chart's actor lookup reads it.
	 */
	private Session session;
	private IDbConnection dbConnection;
	
	public SocialAggregator(IDbConnection dbConnection, Session session) {
		this.dbConnection = dbConnection;
		this.session = session;
	}
	
	public SocialAggregator(IDbConnection dbConnection) {
		this(dbConnection, null);
	}

	/**
	 * Produces "x", "watched" and "collected" arrays. They line up by index only if both data
	 * sources return one entry per timestamp in the same order. The x labels come straight from
	 * the timestamps, formatted as "dd-MM".
	 */
	public JSONObject createLineChartData(long[] utcUnixTimestamps) {
		VideoSessionsDataSource sessionsDataSource = new VideoSessionsDataSource(dbConnection);
		sessionsDataSource.openDatabase();
		List<VideoStatistic> sessions = sessionsDataSource.getSessionCountPerDay(utcUnixTimestamps);
		sessionsDataSource.closeDatabase();

		PostsDataSource postsDataSource = new PostsDataSource(dbConnection);
		postsDataSource.openDatabase();
		List<VideoStatistic> posts = postsDataSource.getPostCountPerDay(utcUnixTimestamps);
		postsDataSource.closeDatabase();

		JSONObject jsonObject = new JSONObject();
		JSONArray x = new JSONArray();
		JSONArray watched = new JSONArray();
		JSONArray collected = new JSONArray();

		// x Line
		for(long l : utcUnixTimestamps) {
			x.put(VideoStatistic.timestampInMillisToDateStr(l, "dd-MM"));
		}

		// watched (sessions)
		for(VideoStatistic line: sessions)
			watched.put(line.getNumberOfVideos());

		// collected (posts)
		for(VideoStatistic line: posts)
			collected.put(line.getNumberOfVideos());

		// An interruption is only printed, so the method still returns the data.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// If a put fails, the error is logged and the partly filled object is returned.
		try {
			jsonObject.put("x", x);
			jsonObject.put("collected", collected);
			jsonObject.put("watched", watched);
		} catch (Exception e) {
			Logger.log(SocialAggregator.class.getName(), LogLevel.ERROR, e.toString());
		}

		return jsonObject;
	}
	
	public JSONObject createPieChartData() {
		List<VideoPublisherStatistic> statistics = getNumberOfVideosGroupedByActorId();
		JSONObject jsonObject = new JSONObject();

		// With no statistics the result is an empty object without a "records" key, and neither
		// the actor lookup nor the pause happens.
		if(statistics.size() > 0) {
			String[] actorIds = getActorIds(statistics);
			Map<String, String> actors = getActors(actorIds);
			JSONArray records = getStatisticRecords(statistics, actors);
			jsonObject = insertRecordsInJsonObject(records);
			waitOneSecond();
		}

		return jsonObject;
	}

	private void waitOneSecond() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the records under "records"; on JSONException the error is logged and an empty object
	 * is returned.
	 */
	private JSONObject insertRecordsInJsonObject(JSONArray records) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("records", records);
		} catch (JSONException e) {
			Logger.log(SocialAggregator.class.getName(), LogLevel.ERROR, e.toString());
		}
		return jsonObject;
	}

	/**
	 * Each record is a two-element array of name and count. Ids absent from the fetched map are
	 * labelled "Unknown". Example: an unresolved actor with 4 videos becomes ["Unknown", 4].
	 */
	private JSONArray getStatisticRecords(List<VideoPublisherStatistic> statistics, Map<String, String> actors) {
		JSONArray records = new JSONArray();
		
		for(VideoPublisherStatistic statistic : statistics) {
			JSONArray record = new JSONArray();
			String actorName = actors.get(statistic.getActorId());
			
			if(actorName == null)
				actorName = "Unknown";

			record.put(actorName);
			record.put(statistic.getNumberOfVideos());
			records.put(record);
		}

		return records;
	}

	private Map<String, String> getActors(String[] actorIds) {
		return FacebookActorCollector.fetchActors(session, actorIds);
	}

	/**
	 * Keeps the order of the statistics, so ids stay at the same positions as their counts.
	 */
	private String[] getActorIds(List<VideoPublisherStatistic> statistics) {
		String[] actorIds = new String[statistics.size()];
		for(int position = 0; position < statistics.size(); position++)
			actorIds[position] = statistics.get(position).getActorId();
		return actorIds;
	}

	private List<VideoPublisherStatistic> getNumberOfVideosGroupedByActorId() {
		PostsDataSource posts = new PostsDataSource(dbConnection);
		posts.openDatabase();
		List<VideoPublisherStatistic> statistics = posts.getNumberOfVideosGroupedByActorId();
		posts.closeDatabase();
		return statistics;
	}
}
