// Stand-in, part of the stand-in server standin.StandInServer: not the product's code.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Facebook Graph, served from the data file's "facebook" section: "me" (the user's
 * id), "objects" (id -> object) and "edges" ("ID/EDGE" -> list of objects, e.g. "100/home").
 * GET/POST {graph}/[vX.Y/]PATH with access_token: an object (fields filters its top-level
 * names) or an edge page {"data":[..],"paging":{..}} (since, until, limit, offset; the default
 * limit is the section's "pageSize", else 25). POST {graph}/
 * with "batch" answers [{"code":..,"body":"<json>"}]. Without a token: 400 OAuthException; when
 * the section lists "accessTokens", other tokens get 400 code 190.
 */
class GraphApi implements HttpHandler {

	private static final Pattern VERSION = Pattern.compile("v\\d+\\.\\d+");
	private static final Pattern AGO = Pattern.compile("(\\d+)\\s+(second|minute|hour|day|week)s?\\s+ago");

	private final StandInServer server;

	GraphApi(StandInServer server) {
		this.server = server;
	}

	/** A status and a JSON answer. */
	private static final class Answer {
		final int code;
		final JsonElement body;

		Answer(int code, JsonElement body) {
			this.code = code;
			this.body = body;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		// Every method is handled alike, so a POST to an object or edge only reads it, whereas
		// Graph publishes on such a POST.
		Map<String, String> p = Exchanges.params(ex);
		String path = ex.getRequestURI().getPath().substring("/graph".length()).replaceAll("^/+|/+$", "");
		Answer a;
		if (path.isEmpty() && p.containsKey("batch")) {
			a = batch(p);
		} else {
			a = request(path, p);
		}
		Exchanges.sendJson(ex, a.code, a.body);
	}

	private Answer batch(Map<String, String> p) {
		Answer denied = checkToken(p.get("access_token"));
		if (denied != null) {
			return denied;
		}
		JsonArray requests;
		try {
			requests = JsonParser.parseString(p.get("batch")).getAsJsonArray();
		} catch (RuntimeException e) {
			return error(400, "OAuthException", 100, "The parameter batch must be a JSON array");
		}
		JsonArray answers = new JsonArray();
		for (JsonElement r : requests) {
			// The entry's "method" is never read, and Graph's named requests, depends_on and
			// JSONPath references are not handled.
			String url = Exchanges.string(r.getAsJsonObject(), "relative_url");
			url = url == null ? "" : url.replaceAll("^/+", "");
			int q = url.indexOf('?');
			Map<String, String> params = Exchanges.parseQuery(q < 0 ? null : url.substring(q + 1));
			String body = Exchanges.string(r.getAsJsonObject(), "body");
			if (body != null) {
				params.putAll(Exchanges.parseQuery(body));
			}
			if (!params.containsKey("access_token") && p.get("access_token") != null) {
				params.put("access_token", p.get("access_token"));
			}
			Answer a = request(q < 0 ? url : url.substring(0, q), params);
			JsonArray headers = new JsonArray();
			headers.add(Exchanges.object("name", "Content-Type", "value", "text/javascript; charset=UTF-8"));
			answers.add(Exchanges.object("code", a.code, "headers", headers, "body", a.body.toString()));
		}
		return new Answer(200, answers);
	}

	private Answer checkToken(String token) {
		if (token == null || token.isEmpty()) {
			return error(400, "OAuthException", 2500, "An active access token must be used to query information about the current user.");
		}
		Set<String> valid = server.stringSet("facebook", "accessTokens");
		// With no accessTokens list, any non-empty token passes, whereas Graph checks every token.
		if (valid != null && !valid.contains(token)) {
			return error(400, "OAuthException", 190, "Invalid OAuth access token.");
		}
		return null;
	}

	private Answer request(String path, Map<String, String> p) {
		Answer denied = checkToken(p.get("access_token"));
		if (denied != null) {
			return denied;
		}
		String version = null;
		List<String> segments = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (!s.isEmpty()) {
				segments.add(Exchanges.decode(s));
			}
		}
		if (!segments.isEmpty() && VERSION.matcher(segments.get(0)).matches()) {
			// The version is kept only for the paging links; every version answers alike.
			version = segments.remove(0);
		}
		JsonObject fb = server.data.has("facebook") ? server.data.getAsJsonObject("facebook") : new JsonObject();
		if (segments.isEmpty() || segments.size() > 2) {
			return error(400, "GraphMethodException", 100, "Unsupported get request.");
		}
		String id = segments.get(0);
		if (id.equals("me") && Exchanges.string(fb, "me") != null) {
			id = Exchanges.string(fb, "me");
		}
		JsonObject objects = fb.has("objects") ? fb.getAsJsonObject("objects") : new JsonObject();
		if (segments.size() == 1) {
			JsonElement o = objects.get(id);
			if (o == null) {
				return error(400, "GraphMethodException", 100, "Unsupported get request. Object with ID '" + id + "' does not exist.");
			}
			return new Answer(200, select(o.getAsJsonObject(), p.get("fields")));
		}
		JsonObject edges = fb.has("edges") ? fb.getAsJsonObject("edges") : new JsonObject();
		JsonElement edge = edges.get(id + "/" + segments.get(1));
		if (edge == null) {
			if (objects.has(id)) {
				// Any edge name on a known object gives an empty page, whereas Graph rejects edge
				// names it does not know.
				edge = new JsonArray();
			} else {
				return error(400, "GraphMethodException", 100, "Unsupported get request. Object with ID '" + id + "' does not exist.");
			}
		}
		int pageSize = fb.has("pageSize") ? fb.get("pageSize").getAsInt() : 25;
		return page(version, segments, edge.getAsJsonArray(), p, pageSize);
	}

	private Answer page(String version, List<String> segments, JsonArray edge, Map<String, String> p, int pageSize) {
		Long since;
		Long until;
		int limit;
		int offset;
		try {
			since = time(p.get("since"));
			until = time(p.get("until"));
			limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : pageSize;
			offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
		} catch (RuntimeException e) {
			return error(400, "OAuthException", 100, "Invalid paging or time parameter");
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonElement e : edge) {
			JsonObject o = e.getAsJsonObject();
			Long created;
			try {
				created = time(Exchanges.string(o, "created_time"));
			} catch (RuntimeException unreadable) {
				created = null;
			}
			// Items with no readable created_time pass every since and until filter.
			if (created == null || ((since == null || created >= since) && (until == null || created < until))) {
				items.add(o);
			}
		}
		JsonArray data = new JsonArray();
		for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
			data.add(select(items.get(i), p.get("fields")));
		}
		JsonObject answer = Exchanges.object("data", data);
		JsonObject paging = new JsonObject();
		String base = server.baseUrl() + "/graph/" + (version == null ? "" : version + "/")
				+ Exchanges.encode(segments.get(0)) + "/" + Exchanges.encode(segments.get(1)) + "?";
		// Paging links here always step by offset, whereas Graph's links for feeds step by
		// since/until or by cursors.
		if (offset + limit < items.size()) {
			Map<String, String> next = new LinkedHashMap<String, String>(p);
			next.put("offset", String.valueOf(offset + limit));
			paging.addProperty("next", base + Exchanges.toQuery(next));
		}
		if (offset > 0) {
			Map<String, String> previous = new LinkedHashMap<String, String>(p);
			previous.put("offset", String.valueOf(Math.max(0, offset - limit)));
			paging.addProperty("previous", base + Exchanges.toQuery(previous));
		}
		if (paging.size() > 0) {
			answer.add("paging", paging);
		}
		return new Answer(200, answer);
	}

	/** id plus the top-level names in fields ("a,b.limit(1).summary(true),c{d}"); all without fields. */
	private static JsonObject select(JsonObject o, String fields) {
		if (fields == null || fields.trim().isEmpty()) {
			return o;
		}
		JsonObject out = new JsonObject();
		if (o.has("id")) {
			out.add("id", o.get("id"));
		}
		int depth = 0;
		StringBuilder name = new StringBuilder();
		boolean inName = true;
		for (char c : (fields + ",").toCharArray()) {
			if (depth == 0 && c == ',') {
				String n = name.toString().trim();
				if (o.has(n)) {
					out.add(n, o.get(n));
				}
				name.setLength(0);
				inName = true;
			} else if (c == '{' || c == '(') {
				// Modifiers such as .limit(1) and nested {…} selections are skipped and the whole
				// top-level value is returned, whereas Graph applies them.
				depth++;
				inName = false;
			} else if (c == '}' || c == ')') {
				depth--;
			} else if (c == '.' && depth == 0) {
				inName = false;
			} else if (inName && depth == 0) {
				name.append(c);
			}
		}
		return out;
	}

	/**
	 * Seconds since 1970 from a Unix time, "N days ago" (seconds ... weeks), "now", "today",
	 * "yesterday", "2015-04-01" or "2015-04-01T12:00:00+0000"; null for null.
	 */
	static Long time(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim().toLowerCase(Locale.ROOT);
		long now = System.currentTimeMillis() / 1000;
		if (s.matches("\\d+")) {
			return Long.parseLong(s);
		}
		Matcher m = AGO.matcher(s);
		if (m.matches()) {
			long n = Long.parseLong(m.group(1));
			String unit = m.group(2);
			return now - n * (unit.equals("second") ? 1 : unit.equals("minute") ? 60 : unit.equals("hour") ? 3600
					: unit.equals("day") ? 86400 : 604800);
		}
		if (s.equals("now")) {
			return now;
		}
		if (s.equals("today") || s.equals("yesterday")) {
			return now - now % 86400 - (s.equals("yesterday") ? 86400 : 0);
		}
		for (String format : new String[] { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd" }) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(format, Locale.ROOT);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				f.setLenient(false);
				return f.parse(s.toUpperCase(Locale.ROOT)).getTime() / 1000;
			} catch (Exception e) {
				// try the next format
			}
		}
		// Graph reads since and until as a Unix time or any strtotime value; only the forms above
		// are read here.
		throw new IllegalArgumentException("unreadable time: " + s);
	}

	private static Answer error(int code, String type, int errorCode, String message) {
		return new Answer(code, Exchanges.object("error", Exchanges.object("message", message, "type", type,
				"code", errorCode)));
	}
}
