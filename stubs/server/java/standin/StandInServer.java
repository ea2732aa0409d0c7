// Stand-in, part of the stand-in server standin.StandInServer: not the product's code.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for every remote server the app and the library talk to, on 127.0.0.1:
 * the project's data server (/db, /youtube-db), the youtube-dl link service (/ytdl/?url=, through
 * yt-dlp), the YouTube Data API v3 (/youtube/v3/...), Facebook Graph (/graph/...), Google's
 * OAuth token endpoint (/token) and plain files with byte ranges (/files/NAME).
 * It serves the JSON data file given at start (format: stubs/server/sample-data.json and
 * README.md). Start it in-process with {@link #start(int, File)} or from the command line with
 * "java standin.StandInServer PORT [DATA_FILE]".
 */
public class StandInServer {

	private static final Pattern RELATIVE_TIME = Pattern.compile("now(?:-(\\d+)([smhd]))?");

	private final HttpServer http;
	private final ExecutorService executor;
	private final File filesDir;
	private final String baseUrl;
	final JsonObject data;
	/** device id -> table -> rows, in the order received */
	private final Map<String, Map<String, List<JsonObject>>> uploads = new LinkedHashMap<String, Map<String, List<JsonObject>>>();
	/** access tokens handed out by /token; the YouTube API accepts them too */
	final Set<String> issuedTokens = Collections.synchronizedSet(new HashSet<String>());
	private final AtomicInteger tokenCounter = new AtomicInteger();

	private StandInServer(int port, File dataFile) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		filesDir = Files.createTempDirectory("standin-files").toFile();
		filesDir.deleteOnExit();
		String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
		data = JsonParser.parseString(text).getAsJsonObject();
		resolvePlaceholders(data, null);
		loadUploads();

		http.createContext("/db", this::handleDb);
		http.createContext("/youtube-db", this::handleDb);
		http.createContext("/token", this::handleToken);
		http.createContext("/auth", this::handleAuth);
		http.createContext("/files/", this::handleFile);
		http.createContext("/ytdl", new LinkService(this));
		http.createContext("/youtube/v3/", new YouTubeApi(this));
		http.createContext("/graph", new GraphApi(this));
		// Several threads: yt-dlp, run for /ytdl, reads /files from this same server.
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
	}

	/**
	 * Starts a server on 127.0.0.1.
	 *
	 * @param port     0 for any free port
	 * @param dataFile JSON data file; null for stubs/server/sample-data.json
	 */
	public static StandInServer start(int port, File dataFile) throws IOException {
		StandInServer server = new StandInServer(port,
				dataFile != null ? dataFile : new File("stubs/server/sample-data.json"));
		server.http.start();
		return server;
	}

	/**
	 * One server on the sample data, started on first use with its settings applied, running
	 * until the JVM ends. Constants, Configuration and the library's ExternalLinkResolverTask read
	 * their settings once, when their class loads, so tests that reach those share this server.
	 * Its port is the system property standin.port (any free port without it), where the test
	 * run's settings already point.
	 */
	public static synchronized StandInServer shared() throws IOException {
		if (shared == null) {
			shared = start(Integer.getInteger("standin.port", 0), null);
			shared.useAsSettings();
		}
		return shared;
	}

	private static StandInServer shared;

	/** "http://127.0.0.1:PORT" */
	public String baseUrl() {
		return baseUrl;
	}

	/** Files put here are served at baseUrl() + "/files/NAME". */
	public File filesDir() {
		return filesDir;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		File[] files = filesDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		filesDir.delete();
	}

	/** Every address setting, pointed at this server. */
	public Map<String, String> settings() {
		Map<String, String> s = new LinkedHashMap<String, String>();
		s.put("msp.facebook.db.url", baseUrl + "/db");
		s.put("msp.facebook.test.url", baseUrl + "/db");
		s.put("msp.youtube.test.url", baseUrl + "/youtube-db");
		s.put("msp.youtube.db.url", baseUrl + "/youtube-db");
		s.put("msp.service.facebook.db.url", baseUrl + "/db");
		s.put("msp.service.youtube.db.url", baseUrl + "/youtube-db");
		for (String prefix : new String[] { "msp.", "intellicache." }) {
			s.put(prefix + "youtubedl.url", baseUrl + "/ytdl/?url=");
			s.put(prefix + "youtubedl.fallback.url", baseUrl + "/ytdl/?url=");
			s.put(prefix + "youtubedl.second.fallback.url", baseUrl + "/ytdl/?url=");
			s.put(prefix + "dailymotion.url", baseUrl + "/dailymotion/embed/video/");
		}
		s.put("intellicache.linkservice.url", baseUrl + "/ytdl/?url=");
		s.put("msp.facebook.graph.url", baseUrl + "/graph");
		s.put("msp.youtube.api.url", baseUrl + "/");
		s.put("msp.google.token.url", baseUrl + "/token");
		s.put("msp.google.auth.url", baseUrl + "/auth");
		return s;
	}

	/** Sets every address setting (Java system property) to this server. */
	public void useAsSettings() {
		for (Map.Entry<String, String> e : settings().entrySet()) {
			System.setProperty(e.getKey(), e.getValue());
		}
	}

	/** What the data server received for this device and table, in order. */
	public List<JsonObject> uploads(String deviceId, String table) {
		synchronized (uploads) {
			Map<String, List<JsonObject>> tables = uploads.get(deviceId);
			List<JsonObject> rows = tables == null ? null : tables.get(table);
			return rows == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(rows);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: StandInServer PORT [DATA_FILE]");
			System.exit(2);
		}
		StandInServer server = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
		System.out.println("Stand-in server at " + server.baseUrl() + ", files from " + server.filesDir());
		for (Map.Entry<String, String> e : server.settings().entrySet()) {
			System.out.println("-D" + e.getKey() + "=" + e.getValue());
		}
	}

	// ---- data file --------------------------------------------------------------------------

	/** "{base}" becomes baseUrl(); a whole value "now" or "now-2h" (s, m, h, d) becomes that time. */
	private void resolvePlaceholders(JsonElement e, String section) {
		if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
				String s = section != null ? section : entry.getKey();
				JsonElement v = entry.getValue();
				if (isString(v)) {
					entry.setValue(new JsonPrimitive(resolve(v.getAsString(), s)));
				} else {
					resolvePlaceholders(v, s);
				}
			}
		} else if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			for (int i = 0; i < a.size(); i++) {
				if (isString(a.get(i))) {
					a.set(i, new JsonPrimitive(resolve(a.get(i).getAsString(), section)));
				} else {
					resolvePlaceholders(a.get(i), section);
				}
			}
		}
	}

	private static boolean isString(JsonElement e) {
		return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
	}

	private String resolve(String s, String section) {
		Matcher m = RELATIVE_TIME.matcher(s);
		if (m.matches()) {
			long ago = 0;
			if (m.group(1) != null) {
				long n = Long.parseLong(m.group(1));
				ago = n * 1000L * ("s".equals(m.group(2)) ? 1 : "m".equals(m.group(2)) ? 60
						: "h".equals(m.group(2)) ? 3600 : 86400);
			}
			// Facebook writes "2015-04-01T12:00:00+0000", Google RFC 3339.
			SimpleDateFormat f = new SimpleDateFormat("facebook".equals(section)
					? "yyyy-MM-dd'T'HH:mm:ss'+0000'" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.format(new Date(System.currentTimeMillis() - ago));
		}
		return s.replace("{base}", baseUrl);
	}

	private void loadUploads() {
		JsonObject db = data.getAsJsonObject("db");
		if (db == null) {
			return;
		}
		for (Map.Entry<String, JsonElement> device : db.entrySet()) {
			for (Map.Entry<String, JsonElement> table : device.getValue().getAsJsonObject().entrySet()) {
				for (JsonElement row : table.getValue().getAsJsonArray()) {
					store(device.getKey(), table.getKey(), row.getAsJsonObject());
				}
			}
		}
	}

	/** A named array of strings from data.section, or null when the file has none. */
	Set<String> stringSet(String section, String name) {
		JsonObject s = data.getAsJsonObject(section);
		JsonArray a = s == null ? null : s.getAsJsonArray(name);
		if (a == null) {
			return null;
		}
		Set<String> set = new HashSet<String>();
		for (JsonElement e : a) {
			set.add(e.getAsString());
		}
		return set;
	}

	// ---- the project's data server ----------------------------------------------------------

	private void store(String device, String table, JsonObject row) {
		synchronized (uploads) {
			Map<String, List<JsonObject>> tables = uploads.get(device);
			if (tables == null) {
				tables = new LinkedHashMap<String, List<JsonObject>>();
				uploads.put(device, tables);
			}
			List<JsonObject> rows = tables.get(table);
			if (rows == null) {
				rows = new ArrayList<JsonObject>();
				tables.put(table, rows);
			}
			rows.add(row);
		}
	}

	private static String deviceOf(JsonObject o) {
		String d = Exchanges.string(o, "device_id");
		if (d == null) {
			d = Exchanges.string(o, "deviceid");
		}
		return d == null ? "" : d;
	}

	/**
	 * POSTed JSON: {"TABLE": [rows...], ...} keeps each row under its device_id (or deviceid) and
	 * TABLE; {"device_id": ID} alone asks whether user_information for ID is held (200, else 404).
	 */
	private void handleDb(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			Exchanges.sendText(ex, 405, "POST only");
			return;
		}
		JsonObject body;
		try {
			body = JsonParser.parseString(Exchanges.readBody(ex)).getAsJsonObject();
		} catch (RuntimeException e) {
			Exchanges.sendText(ex, 400, "body is no JSON object");
			return;
		}
		if (body.size() == 1 && Exchanges.string(body, "device_id") != null) {
			boolean known = !uploads(body.get("device_id").getAsString(), "user_information").isEmpty();
			Exchanges.sendJson(ex, known ? 200 : 404, Exchanges.object("known", known));
			return;
		}
		int rows = 0;
		for (Map.Entry<String, JsonElement> e : body.entrySet()) {
			if (e.getValue().isJsonArray()) {
				for (JsonElement row : e.getValue().getAsJsonArray()) {
					if (row.isJsonObject()) {
						store(deviceOf(row.getAsJsonObject()), e.getKey(), row.getAsJsonObject());
						rows++;
					}
				}
			}
		}
		if (rows == 0) {
			store(deviceOf(body), "", body);
		}
		Exchanges.sendJson(ex, 200, Exchanges.object("status", "ok", "rows", rows));
	}

	// ---- Google's OAuth token endpoint ------------------------------------------------------

	/** Google's sign-in page: the user agrees at once and is sent back to redirect_uri with a code. */
	private void handleAuth(HttpExchange ex) throws IOException {
		String redirect = Exchanges.params(ex).get("redirect_uri");
		if (redirect == null) {
			Exchanges.sendJson(ex, 400, Exchanges.object("error", "invalid_request"));
			return;
		}
		// Google's sign-in page asks for consent and echoes any state parameter back on the
		// redirect; this stub skips consent, sends no state, and always appends "?code=" to
		// redirect_uri as given, even if it already holds a query string.
		ex.getResponseHeaders().set("Location", redirect + "?code=standin-" + tokenCounter.incrementAndGet());
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	/**
	 * grant_type=refresh_token: a new access token, if the refresh token is known (or none are listed).
	 * grant_type=authorization_code: an access token and a refresh token for the code.
	 */
	private void handleToken(HttpExchange ex) throws IOException {
		Map<String, String> p = Exchanges.params(ex);
		if (!"POST".equals(ex.getRequestMethod())) {
			Exchanges.sendJson(ex, 405, Exchanges.object("error", "invalid_request"));
		} else if ("authorization_code".equals(p.get("grant_type")) && p.get("code") != null && !p.get("code").isEmpty()) {
			String token = "ya29.standin-" + tokenCounter.incrementAndGet();
			issuedTokens.add(token);
			Exchanges.sendJson(ex, 200, Exchanges.object("access_token", token, "refresh_token",
					"1/standin-" + tokenCounter.get(), "token_type", "Bearer", "expires_in", 3600));
		} else if (!"refresh_token".equals(p.get("grant_type"))) {
			Exchanges.sendJson(ex, 400, Exchanges.object("error", "unsupported_grant_type",
					"error_description", "Invalid grant_type: " + p.get("grant_type")));
		} else if (p.get("refresh_token") == null || p.get("refresh_token").isEmpty()) {
			Exchanges.sendJson(ex, 400, Exchanges.object("error", "invalid_request",
					"error_description", "Missing required parameter: refresh_token"));
		} else {
			// With no google.refreshTokens list in the data file, any non-empty refresh token gets
			// a new access token, whereas Google always checks the refresh token against the
			// grants it issued and answers invalid_grant otherwise.
			Set<String> known = stringSet("google", "refreshTokens");
			if (known != null && !known.contains(p.get("refresh_token"))) {
				Exchanges.sendJson(ex, 400, Exchanges.object("error", "invalid_grant", "error_description", "Bad Request"));
				return;
			}
			String token = "ya29.standin-" + tokenCounter.incrementAndGet();
			issuedTokens.add(token);
			Exchanges.sendJson(ex, 200, Exchanges.object("access_token", token, "token_type", "Bearer", "expires_in", 3600));
		}
	}

	// ---- files with byte ranges -------------------------------------------------------------

	private void handleFile(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		File file = new File(filesDir, name);
		if (name.isEmpty() || name.contains("..") || !file.isFile()) {
			Exchanges.sendText(ex, 404, "no such file");
			return;
		}
		long length = file.length();
		long from = 0;
		long to = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		boolean partial = false;
		if (range != null) {
			Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
			if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				Exchanges.sendText(ex, 416, "bad range");
				return;
			}
			if (m.group(1).isEmpty()) {
				from = Math.max(0, length - Long.parseLong(m.group(2)));
			} else {
				from = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty()) {
					to = Math.min(to, Long.parseLong(m.group(2)));
				}
			}
			if (from >= length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				Exchanges.sendText(ex, 416, "range not satisfiable");
				return;
			}
			partial = true;
		}
		long count = to - from + 1;
		ex.getResponseHeaders().set("Content-Type", contentType(name));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (partial) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
		ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : count);
		if (!head) {
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
				in.seek(from);
				byte[] buf = new byte[16384];
				while (count > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, count));
					if (n < 0) {
						break;
					}
					out.write(buf, 0, n);
					count -= n;
				}
			} catch (IOException e) {
				// the client closed the connection early
			}
		}
		ex.close();
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".mp4") || n.endsWith(".m4v")) {
			return "video/mp4";
		} else if (n.endsWith(".webm")) {
			return "video/webm";
		} else if (n.endsWith(".3gp")) {
			return "video/3gpp";
		} else if (n.endsWith(".html") || n.endsWith(".htm")) {
			return "text/html; charset=UTF-8";
		} else if (n.endsWith(".json")) {
			return "application/json";
		}
		return "application/octet-stream";
	}
}
