/*
 * Stand-in for the Facebook Android SDK 3 (com.facebook:facebook-android-sdk). The SDK signs in
 * only through Facebook and talks only to Facebook's https servers; it is a sign-in service, so
 * this plain stand-in takes its place. It holds only the members the project calls.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One Graph API request. It goes over HTTP to the Graph address in the system property
 * {@code msp.facebook.graph.url} (default https://graph.facebook.com):
 * METHOD {graphUrl}/{version}/{path}, the parameters and the session's access_token as query
 * string (GET, DELETE) or form body (POST); the answer is a JSON object, an error an HTTP 4xx.
 */
public class Request {

	private static final String GRAPH_URL_PROPERTY = "msp.facebook.graph.url";
	private static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com";
	private static final String ACCESS_TOKEN = "access_token";

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private String version;
	/** The full address of a page of results, used instead of the graph path. */
	private String overriddenUrl;

	/**
	 * Told the response once a request has been executed.
	 */
	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	/**
	 * A GET request for the graph path, e.g. "me".
	 */
	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	static Request forUrl(Session session, String url) {
		Request request = new Request(session, null, null, HttpMethod.GET, null);
		request.overriddenUrl = url;
		return request;
	}

	/**
	 * The Graph API version put before the path, e.g. "v2.3"; none when null.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	Session getSession() {
		return session;
	}

	HttpMethod getHttpMethod() {
		return httpMethod;
	}

	/**
	 * Sends the request and waits for the answer. Never throws: a failure gives a Response
	 * without a graph object.
	 */
	public Response executeAndWait() {
		Response response;
		try {
			String token = accessToken(session);
			if (overriddenUrl != null) {
				String url = overriddenUrl;
				if (token != null && !url.contains(ACCESS_TOKEN + "=")) {
					url += (url.contains("?") ? "&" : "?") + ACCESS_TOKEN + "=" + encode(token);
				}
				response = send(this, "GET", url, null);
			} else {
				// Only the request's own parameters and the token go out here, unlike the Facebook
				// SDK, which also adds its own sdk and format parameters to every request.
				String query = query(token);
				String url = graphUrl() + "/" + pathWithVersion();
				if (httpMethod == HttpMethod.POST) {
					response = send(this, "POST", url, query);
				} else {
					response = send(this, httpMethod.name(), query.isEmpty() ? url : url + "?" + query, null);
				}
			}
		} catch (IOException e) {
			response = new Response(this, null, e.toString());
		}
		completed(response);
		return response;
	}

	/**
	 * "{version}/{path}?{query}" of this request as a batch names it; without access_token.
	 */
	String relativeUrl() throws UnsupportedEncodingException {
		if (overriddenUrl != null) {
			return overriddenUrl.startsWith(graphUrl() + "/") ? overriddenUrl.substring(graphUrl().length() + 1) : overriddenUrl;
		}
		String query = query(null);
		return query.isEmpty() ? pathWithVersion() : pathWithVersion() + "?" + query;
	}

	void completed(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	private String pathWithVersion() {
		String path = graphPath == null ? "" : graphPath;
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return version != null ? version + "/" + path : path;
	}

	private String query(String token) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (String key : parameters.keySet()) {
			appendParameter(query, key, String.valueOf(parameters.get(key)));
		}
		if (token != null && !parameters.containsKey(ACCESS_TOKEN)) {
			appendParameter(query, ACCESS_TOKEN, token);
		}
		return query.toString();
	}

	static void appendParameter(StringBuilder query, String key, String value) throws UnsupportedEncodingException {
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(encode(key)).append('=').append(encode(value));
	}

	static String accessToken(Session session) {
		return session != null ? session.getAccessToken() : null;
	}

	static String graphUrl() {
		String url = System.getProperty(GRAPH_URL_PROPERTY, DEFAULT_GRAPH_URL);
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Sends one HTTP request; a form body is sent when given. A 2xx answer holding a JSON object
	 * gives a Response with that object, anything else one with the error.
	 */
	private static Response send(Request request, String method, String url, String form) throws IOException {
		String[] answer = http(method, url, form);
		int code = Integer.parseInt(answer[0]);
		return toResponse(request, code, answer[1]);
	}

	static Response toResponse(Request request, int code, String body) {
		if (code >= 200 && code < 300) {
			try {
				return new Response(request, GraphObject.Factory.create(new JSONObject(body)), null);
			} catch (JSONException e) {
				return new Response(request, null, e.toString());
			}
		}
		return new Response(request, null, "HTTP " + code + ": " + body);
	}

	/**
	 * Returns the status code and the body text.
	 */
	static String[] http(String method, String url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			if (form != null) {
				byte[] bytes = form.getBytes("UTF-8");
				connection.setDoOutput(true);
				// The POST body here is URL-encoded form data, unlike the Facebook SDK, which
				// sends its parameters as multipart/form-data.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			}
			int code = connection.getResponseCode();
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return new String[] { String.valueOf(code), body.toString("UTF-8") };
		} finally {
			connection.disconnect();
		}
	}

	@Override
	public String toString() {
		return "{Request: " + httpMethod + " " + (overriddenUrl != null ? overriddenUrl : graphPath) + "}";
	}
}
