package de.tudarmstadt.ps.mobilesocialprefetcher;

import android.database.sqlite.SQLiteOpenHelper;

import com.sun.net.httpserver.HttpServer;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Shared test plumbing: fresh database singletons per test and a local recording HTTP server. */
public final class DataLayerTestSupport {

  private DataLayerTestSupport() {}

  /**
   * Closes and forgets both connection singletons, so the next test opens its own database files
   * (each Robolectric test has its own application and data directory).
   */
  public static void resetDatabases() throws Exception {
    reset(FacebookDbConnection.class, "sInstance");
    reset(YouTubeDbConnection.class, "databaseHelper");
  }

  private static void reset(Class<?> type, String field) throws Exception {
    Field f = type.getDeclaredField(field);
    f.setAccessible(true);
    SQLiteOpenHelper helper = (SQLiteOpenHelper) f.get(null);
    if (helper != null) {
      helper.close();
    }
    f.set(null, null);
  }

  /** An HTTP server on 127.0.0.1 that answers every POST with a fixed status and keeps the bodies. */
  public static final class RecordingServer implements AutoCloseable {
    public final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
    public volatile int status = 200;
    private final HttpServer server;

    public RecordingServer() throws Exception {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
        try (InputStream in = exchange.getRequestBody()) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          in.transferTo(out);
          bodies.add(new JSONObject(out.toString(StandardCharsets.UTF_8)));
        } catch (Exception e) {
          bodies.add(new JSONObject());
        }
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
      });
      server.start();
    }

    public String url() {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/db";
    }

    @Override public void close() {
      server.stop(0);
    }
  }
}
