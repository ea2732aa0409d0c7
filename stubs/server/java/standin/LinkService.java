// Stand-in, part of the stand-in server standin.StandInServer: not the product's code.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the youtube-dl link service: GET /ytdl/?url=LINK answers "title!@!direct-url".
 * The link may come URL-encoded (the library's resolver) or as is (the app's resolver). A link
 * listed under "links" in the data file is first replaced by the address given there. yt-dlp
 * resolves it; only addresses on this machine are handed on, so nothing reaches the internet.
 * Errors: 400 no link, 403 link not on this machine, 502 yt-dlp could not resolve it, 504 timeout.
 */
class LinkService implements HttpHandler {

	/** yt-dlp must answer before the resolvers' 12 s socket timeout. */
	private static final long TIMEOUT_SECONDS = 10;

	private final StandInServer server;

	LinkService(StandInServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String link = link(ex.getRequestURI().getRawQuery());
		if (link == null || link.isEmpty()) {
			Exchanges.sendText(ex, 400, "missing url");
			return;
		}
		JsonObject links = server.data.getAsJsonObject("links");
		JsonElement mapped = links == null ? null : links.get(link);
		if (mapped != null) {
			link = mapped.getAsString();
		}
		if (!isLocal(link)) {
			Exchanges.sendText(ex, 403, "not resolvable without the internet: " + link);
			return;
		}
		List<String> command = new ArrayList<String>(Arrays.asList("yt-dlp", "--ignore-config", "--no-cache-dir",
				"--no-warnings", "--no-playlist", "--force-generic-extractor", "--socket-timeout", "5", "--get-title", "--get-url", "-f", "best", link));
		File out = File.createTempFile("yt-dlp", ".out");
		File err = File.createTempFile("yt-dlp", ".err");
		try {
			Process p = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
			if (!p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				Exchanges.sendText(ex, 504, "yt-dlp timed out");
				return;
			}
			List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
			if (p.exitValue() != 0 || lines.size() < 2) {
				Exchanges.sendText(ex, 502, "yt-dlp failed: "
						+ new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
				return;
			}
			// --get-title prints before --get-url
			Exchanges.sendText(ex, 200, lines.get(0) + "!@!" + lines.get(1));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			Exchanges.sendText(ex, 503, "interrupted");
		} finally {
			out.delete();
			err.delete();
		}
	}

	/** Everything after "url=", so an unencoded link keeps its own '&' parameters. */
	private static String link(String rawQuery) {
		if (rawQuery == null || !rawQuery.startsWith("url=")) {
			return null;
		}
		String value = rawQuery.substring("url=".length());
		return value.contains("://") ? value : Exchanges.decode(value);
	}

	private static boolean isLocal(String link) {
		try {
			String host = new URI(link).getHost();
			// no name lookup: that alone would ask a DNS server
			return host != null && (host.equals("localhost") || host.matches("127\\.\\d+\\.\\d+\\.\\d+")
					|| host.equals("[::1]"));
		} catch (Exception e) {
			return false;
		}
	}
}
