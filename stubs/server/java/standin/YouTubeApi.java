// Stand-in, part of the stand-in server standin.StandInServer: not the product's code.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the YouTube Data API v3 list calls: GET /youtube/v3/{channels, playlists,
 * playlistItems, subscriptions, videos} with part, mine, id, channelId, playlistId, pageToken and
 * maxResults, served from the data file's "youtube" section. A request needs a token
 * ("Authorization: Bearer", access_token or oauth_token); when the section lists "accessTokens",
 * only those and the ones /token handed out are accepted. Errors come as Google JSON errors.
 */
class YouTubeApi implements HttpHandler {

	private static final List<String> RESOURCES = Arrays.asList("channels", "playlists", "playlistItems",
			"subscriptions", "videos");

	private final StandInServer server;

	YouTubeApi(StandInServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = Exchanges.params(ex);
		String resource = ex.getRequestURI().getPath().substring("/youtube/v3/".length());
		String token = token(ex, p);
		Set<String> valid = server.stringSet("youtube", "accessTokens");
		if (token == null) {
			error(ex, 401, "required", "Login Required", "Authorization");
		} else if (valid != null && !valid.contains(token) && !server.issuedTokens.contains(token)) {
			error(ex, 401, "authError", "Invalid Credentials", "Authorization");
		} else if (!RESOURCES.contains(resource) || !"GET".equals(ex.getRequestMethod())) {
			error(ex, 404, "notFound", "Not Found", null);
		} else if (p.get("part") == null || p.get("part").isEmpty()) {
			error(ex, 400, "required", "Required parameter: part", "part");
		} else {
			list(ex, resource, p);
		}
	}

	private static String token(HttpExchange ex, Map<String, String> p) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Bearer ") && auth.length() > 7) {
			return auth.substring(7).trim();
		}
		String t = p.containsKey("access_token") ? p.get("access_token") : p.get("oauth_token");
		return t == null || t.isEmpty() ? null : t;
	}

	private void list(HttpExchange ex, String resource, Map<String, String> p) throws IOException {
		JsonObject yt = server.data.has("youtube") ? server.data.getAsJsonObject("youtube") : new JsonObject();
		JsonArray all = yt.has(resource) ? yt.getAsJsonArray(resource) : new JsonArray();
		String mine = Exchanges.string(yt, "myChannelId");
		List<JsonObject> items = new ArrayList<JsonObject>();
		if (p.get("id") != null) {
			// in the order the ids are asked for
			for (String id : p.get("id").split(",")) {
				for (JsonElement e : all) {
					if (id.trim().equals(Exchanges.string(e.getAsJsonObject(), "id"))) {
						items.add(e.getAsJsonObject());
					}
				}
			}
		} else if ("true".equals(p.get("mine"))) {
			for (JsonElement e : all) {
				JsonObject o = e.getAsJsonObject();
				String owner = resource.equals("channels") ? Exchanges.string(o, "id") : snippet(o, "channelId");
				// subscriptions without a subscriber channel are the user's
				if (owner == null ? resource.equals("subscriptions") : owner.equals(mine)) {
					items.add(o);
				}
			}
		} else if (p.get("playlistId") != null && resource.equals("playlistItems")) {
			for (JsonElement e : all) {
				if (p.get("playlistId").equals(snippet(e.getAsJsonObject(), "playlistId"))) {
					items.add(e.getAsJsonObject());
				}
			}
			if (items.isEmpty() && !playlistExists(yt, p.get("playlistId"))) {
				error(ex, 404, "playlistNotFound", "The playlist identified with the requests playlistId parameter cannot be found.", "playlistId");
				return;
			}
		} else if (p.get("channelId") != null && !resource.equals("videos")) {
			for (JsonElement e : all) {
				JsonObject o = e.getAsJsonObject();
				String owner = resource.equals("channels") ? Exchanges.string(o, "id") : snippet(o, "channelId");
				if (p.get("channelId").equals(owner)) {
					items.add(o);
				}
			}
		} else {
			error(ex, 400, "missingRequiredParameter", "No filter selected.", null);
			return;
		}

		int max = 5;
		int offset = 0;
		try {
			if (p.get("maxResults") != null) {
				max = Math.max(0, Math.min(50, Integer.parseInt(p.get("maxResults"))));
			}
			if (p.get("pageToken") != null && !p.get("pageToken").isEmpty()) {
				// Page tokens here are "page-" plus the item offset, e.g. page-5 for the second
				// page of five; the real API's tokens are opaque strings that a client passes back
				// unchanged.
				offset = Integer.parseInt(p.get("pageToken").substring("page-".length()));
			}
		} catch (RuntimeException e) {
			error(ex, 400, "invalidPageToken", "The request specifies an invalid page token.", "pageToken");
			return;
		}
		Set<String> parts = new HashSet<String>(Arrays.asList(p.get("part").split("\\s*,\\s*")));
		JsonArray page = new JsonArray();
		for (int i = offset; i < Math.min(items.size(), offset + max); i++) {
			JsonObject item = new JsonObject();
			String kind = "youtube#" + resource.substring(0, resource.length() - 1);
			item.addProperty("kind", kind);
			for (Map.Entry<String, JsonElement> e : items.get(i).entrySet()) {
				if (e.getKey().equals("id") || e.getKey().equals("etag") || parts.contains(e.getKey())) {
					item.add(e.getKey(), e.getValue());
				}
			}
			page.add(item);
		}
		// The real list response also carries a top-level etag, which this stub leaves out.
		JsonObject answer = Exchanges.object("kind", "youtube#" + resource.substring(0, resource.length() - 1) + "ListResponse");
		if (offset + max < items.size()) {
			answer.addProperty("nextPageToken", "page-" + (offset + max));
		}
		if (offset > 0) {
			answer.addProperty("prevPageToken", "page-" + Math.max(0, offset - max));
		}
		answer.add("pageInfo", Exchanges.object("totalResults", items.size(), "resultsPerPage", max));
		answer.add("items", page);
		Exchanges.sendJson(ex, 200, answer);
	}

	private static String snippet(JsonObject o, String name) {
		return o.has("snippet") ? Exchanges.string(o.getAsJsonObject("snippet"), name) : null;
	}

	private static boolean playlistExists(JsonObject yt, String id) {
		if (yt.has("playlists")) {
			for (JsonElement e : yt.getAsJsonArray("playlists")) {
				if (id.equals(Exchanges.string(e.getAsJsonObject(), "id"))) {
					return true;
				}
			}
		}
		if (yt.has("channels")) {
			for (JsonElement e : yt.getAsJsonArray("channels")) {
				JsonObject c = e.getAsJsonObject();
				if (c.has("contentDetails") && c.getAsJsonObject("contentDetails").has("relatedPlaylists")
						&& c.getAsJsonObject("contentDetails").getAsJsonObject("relatedPlaylists").toString()
								.contains("\"" + id + "\"")) {
					return true;
				}
			}
		}
		return false;
	}

	private static void error(HttpExchange ex, int code, String reason, String message, String location)
			throws IOException {
		JsonObject detail = Exchanges.object("domain", code == 401 ? "global" : "youtube.api", "reason", reason,
				"message", message);
		if (location != null) {
			detail.addProperty("locationType", code == 401 ? "header" : "parameter");
			detail.addProperty("location", location);
		}
		JsonArray errors = new JsonArray();
		errors.add(detail);
		if (code == 401) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
		}
		Exchanges.sendJson(ex, code, Exchanges.object("error", Exchanges.object("errors", errors, "code", code,
				"message", message)));
	}
}
