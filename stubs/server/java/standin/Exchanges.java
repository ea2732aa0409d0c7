// Stand-in, part of the stand-in server standin.StandInServer: not the product's code.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in server helpers (see StandInServer): reading query strings and bodies, writing answers.
 */
final class Exchanges {

	private Exchanges() {
	}

	/** Parses "a=1&b=2" (URL-encoded) into an ordered map; a repeated name keeps its last value. */
	static Map<String, String> parseQuery(String raw) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return params;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(name), decode(value));
		}
		return params;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String encode(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String toQuery(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		return sb.toString();
	}

	static String readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Query parameters, plus the form fields of a urlencoded POST body. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// a body without a form content type (e.g. a plain StringEntity) is read as a form too
		if ("POST".equals(ex.getRequestMethod()) && (type == null || !type.contains("json"))) {
			params.putAll(parseQuery(readBody(ex)));
		}
		return params;
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
		}
		ex.close();
	}

	static void sendText(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
		send(ex, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static JsonObject object(Object... namesAndValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String name = (String) namesAndValues[i];
			Object v = namesAndValues[i + 1];
			if (v instanceof JsonElement) {
				o.add(name, (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty(name, (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty(name, (Boolean) v);
			} else if (v != null) {
				o.addProperty(name, v.toString());
			}
		}
		return o;
	}

	static String string(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}
}
