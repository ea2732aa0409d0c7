/*
 * Stand-in for the Facebook Android SDK 3 (com.facebook:facebook-android-sdk). The SDK signs in
 * only through Facebook and talks only to Facebook's https servers; it is a sign-in service, so
 * this plain stand-in takes its place. It holds only the members the project calls.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/**
 * The answer to one Graph request: its JSON object, or none when the request failed.
 */
public class Response {

	/**
	 * Which page getRequestForPagedResults asks for.
	 */
	public enum PagingDirection {
		NEXT, PREVIOUS
	}

	private final Request request;
	private final GraphObject graphObject;
	private final String error;

	Response(Request request, GraphObject graphObject, String error) {
		this.request = request;
		this.graphObject = graphObject;
		this.error = error;
	}

	/**
	 * The JSON object answered, or null when the request failed.
	 */
	public GraphObject getGraphObject() {
		return graphObject;
	}

	/**
	 * A request for the page the answer's "paging" object links to in that direction, made with
	 * the same session; null when there is no such page.
	 */
	public Request getRequestForPagedResults(PagingDirection direction) {
		if (graphObject == null) {
			return null;
		}
		JSONObject paging = graphObject.getInnerJSONObject().optJSONObject("paging");
		if (paging == null) {
			return null;
		}
		String link = paging.optString(direction == PagingDirection.NEXT ? "next" : "previous", null);
		if (link == null || link.isEmpty()) {
			return null;
		}
		return Request.forUrl(request.getSession(), link);
	}

	@Override
	public String toString() {
		return "{Response: " + (graphObject != null ? graphObject : "error: " + error) + "}";
	}
}
