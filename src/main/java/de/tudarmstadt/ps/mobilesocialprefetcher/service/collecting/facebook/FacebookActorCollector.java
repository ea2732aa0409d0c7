/*
 * Resolves a set of Facebook actor ids to display names through one batched Graph API call.
 * fetchActors checks the session, builds one request per id asking only for the name and id
 * fields, runs the batch synchronously, and folds the responses into an id-to-name map. Responses
 * that cannot be read are logged and left out, so the map can hold fewer entries than ids were
 * asked for. A missing or closed session yields an empty map and sends no request.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook;

import android.os.Bundle;

import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FacebookActorCollector {

	/**
	 * Fetches additional actor data from Facebook via the Graph API.
	 *
	 * @param session
	 *            The currently active Facebook session.
	 * @param actorIds Id's to fetch.
	 */
	public static Map<String, String> fetchActors(Session session, String[] actorIds) {
		Map<String, String> actors;
		if (isValidSession(session)) {
			RequestBatch requestBatch = createRequestBatch(session, actorIds);
			// Blocks the calling thread until the whole batch has answered.
			List<Response> responseList = requestBatch.executeAndWait();
			
			actors = saveActorsToHashMap(responseList);
		}
		else {
			actors = new HashMap<String, String>();
		}
		
		return actors;
	}
	
	private static boolean isValidSession(Session session) {
		return session != null && session.isOpened();
	}
	
	private static RequestBatch createRequestBatch(Session session, String[] actorIds) {
		RequestBatch requestBatch = new RequestBatch();
		Bundle params = new Bundle();
		params.putString("fields", "name,id");
		// Duplicate ids produce duplicate requests; their responses collapse into a single map
		// entry later.
		for (String actorId : actorIds) {
			Request request = new Request(session, "/" + actorId, params, null);
			requestBatch.add(request);
		}
		
		return requestBatch;
	}
	
	private static Map<String, String> saveActorsToHashMap(List<Response> responseList) {
		Map<String, String> actors = new HashMap<String, String>();
		for (Response response : responseList) {
			try {
				// A failed response has no graph object or lacks id or name, so the exception
				// lands in the catch and that actor is skipped.
				JSONObject jsonObject = response.getGraphObject()
						.getInnerJSONObject();
				// Keyed by the id the response returns, not by the id that was requested.
				actors.put(jsonObject.getString("id"),
						jsonObject.getString("name"));
			} catch (Exception e) {
				Logger.log(FacebookActorCollector.class.getName(), LogLevel.ERROR, e.toString());
			}
		}
		return actors;
	}

}
