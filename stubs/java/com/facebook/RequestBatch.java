/*
 * Stand-in for the Facebook Android SDK 3 (com.facebook:facebook-android-sdk). The SDK signs in
 * only through Facebook and talks only to Facebook's https servers; it is a sign-in service, so
 * this plain stand-in takes its place. It holds only the members the project calls.
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Several Graph requests sent in one HTTP call: POST {graphUrl}/ with the form fields
 * access_token and batch, a JSON array of {"method","relative_url"}. The answer is a JSON array
 * of {"code","body"}, body being the JSON text of each request's answer.
 */
public class RequestBatch {

	private final List<Request> requests = new ArrayList<Request>();

	public RequestBatch() {
	}

	public boolean add(Request request) {
		return requests.add(request);
	}

	/**
	 * Sends the batch and waits for the answers; gives one Response per request, in order. Never
	 * throws: if the batch fails as a whole, every Response is one without a graph object.
	 */
	public List<Response> executeAndWait() {
		List<Response> responses = new ArrayList<Response>(requests.size());
		if (requests.isEmpty()) {
			return responses;
		}
		try {
			String token = null;
			JSONArray batch = new JSONArray();
			for (Request request : requests) {
				if (token == null) {
					token = Request.accessToken(request.getSession());
				}
				JSONObject entry = new JSONObject();
				entry.put("method", request.getHttpMethod().name());
				entry.put("relative_url", request.relativeUrl());
				batch.put(entry);
			}
			StringBuilder form = new StringBuilder();
			if (token != null) {
				Request.appendParameter(form, "access_token", token);
			}
			Request.appendParameter(form, "batch", batch.toString());
			String[] answer = Request.http("POST", Request.graphUrl() + "/", form.toString());
			int code = Integer.parseInt(answer[0]);
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + ": " + answer[1]);
			}
			JSONArray results = new JSONArray(answer[1]);
			for (int i = 0; i < requests.size(); i++) {
				JSONObject result = results.optJSONObject(i);
				if (result == null) {
					responses.add(new Response(requests.get(i), null, "no answer in the batch"));
				} else {
					responses.add(Request.toResponse(requests.get(i), result.optInt("code"), result.optString("body")));
				}
			}
		} catch (IOException | JSONException e) {
			// When the call as a whole fails, each request gets a Response holding only the
			// exception text, whereas the Facebook SDK's Response carries a FacebookRequestError
			// there.
			responses.clear();
			for (Request request : requests) {
				responses.add(new Response(request, null, e.toString()));
			}
		}
		for (int i = 0; i < requests.size(); i++) {
			requests.get(i).completed(responses.get(i));
		}
		return responses;
	}
}
