/*
 * Shared helpers for the Robolectric tests. They publish random bytes through a StandInServer,
 * point the library's link service at a loopback HttpServer through a system property, and reset
 * the Database singleton by reflection. They also drive the proxy the way a media player would.
 * useLinkService and restoreLinkService pair up around one test. joinLoaders and proxyRequest both
 * rely on Robolectric's main looper and shadow clock to let posted callbacks and delayed responses
 * run.
 */
package com.norlania.intellicache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.prefetcher.Loader;
import com.norlania.intellicache.prefetcher.Prefetcher;
import com.norlania.intellicache.view.IntelliVideoView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandInServer;

public final class TestSupport {
    private static final String LINK_SERVICE = "intellicache.linkservice.url";
    private static String savedLinkService;

    private TestSupport() {
    }

    /** Writes a file of random bytes that the stand-in serves at the returned address. */
    public static String put(StandInServer server, String name, byte[] data) throws Exception {
        // The file goes into the server's files directory and is served under /files/ with the
        // same name.
        Files.write(new File(server.filesDir(), name).toPath(), data);
        return server.baseUrl() + "/files/" + name;
    }

    public static byte[] randomBytes(int length) {
        byte[] data = new byte[length];
        // Seeding with the length means equal lengths always give equal arrays. The view tests use
        // different lengths to tell cached bytes from origin bytes.
        new Random(length).nextBytes(data);
        return data;
    }

    /** Points the library's link service at url until {@link #restoreLinkService()}. */
    public static void useLinkService(String url) {
        // Only one earlier value is kept, so a second call before restoreLinkService saves the
        // value set by the first.
        savedLinkService = System.getProperty(LINK_SERVICE);
        System.setProperty(LINK_SERVICE, url);
    }

    public static void restoreLinkService() {
        if (savedLinkService == null) {
            System.clearProperty(LINK_SERVICE);
        } else {
            System.setProperty(LINK_SERVICE, savedLinkService);
        }
    }

    /**
     * A link service on loopback that answers "title!@!link" for the link it is asked about. When
     * hold is given, it counts down asked and waits for hold first.
     */
    public static HttpServer startLinkService(final CountDownLatch asked, final CountDownLatch hold) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the property is set
        // below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held request block without stopping other requests from being
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                if (hold != null) {
                    asked.countDown();
                    hold.await(10, TimeUnit.SECONDS);
                }
                // The raw query is "url=<encoded link>" because the property ends in "/?url=".
                // substring(4) drops "url=", and the decoded link follows the "Title!@!" prefix.
                byte[] body = ("Title!@!" + URLDecoder.decode(ex.getRequestURI().getRawQuery().substring(4), "UTF-8")).getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                // Closing in finally ends the exchange even when the wait is interrupted.
                ex.close();
            }
        });
        server.start();
        useLinkService("http://127.0.0.1:" + server.getAddress().getPort() + "/?url=");
        return server;
    }

    /** Robolectric gives each test a new application; the singleton must not keep the last one. */
    public static void resetDatabase() throws Exception {
        // Database keeps its singleton in a static field named instance, which is read and cleared
        // here.
        Field instance = Database.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            // IntelliCache.clearCache leaves one bind open.
            ((Database) instance.get(null)).close();
        }
        instance.set(null, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Waits for the running Loader threads and runs the callbacks they posted to the main thread. */
    public static void joinLoaders(Prefetcher prefetcher) throws Exception {
        // Loops over a copy of the values, so changes to the tasks map during the joins don't
        // touch the loop. Each loader gets up to 20 seconds.
        Map<String, Loader> tasks = field(prefetcher, "tasks");
        for (Loader loader : new ArrayList<>(tasks.values())) {
            loader.join(20000);
            assertFalse(loader.isAlive());
        }
        // Callbacks the loaders posted, such as a finished-task listener, run only once the main
        // looper is idled here.
        ShadowLooper.idleMainLooper();
    }

    /** Sends a GET for url with the given range to the view's proxy, as the MediaPlayer would, and returns the body. */
    public static byte[] proxyRequest(IntelliVideoView view, String url, String range) throws Exception {
        Object proxy = field(view, "proxy");
        // The proxy's handler thread must be up before a client connects.
        for (long end = System.currentTimeMillis() + 10000; field(proxy, "handler") == null; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.yield();
        }
        // The proxy listens on the fixed port 9000.
        try (Socket socket = new Socket("127.0.0.1", 9000)) {
            // The short read timeout hands control back to the loop so it can move the shadow
            // clock.
            socket.setSoTimeout(50);
            OutputStream os = socket.getOutputStream();
            os.write(("GET /" + url + " HTTP/1.1\r\nRange: " + range + "\r\n\r\n").getBytes("ISO-8859-1"));
            os.flush();
            InputStream is = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Runs for up to 20 seconds of wall time. It advances the shadow clock 500 ms on each
            // idle read until the proxy closes the connection.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
                int read;
                try {
                    read = is.read(buffer);
                } catch (SocketTimeoutException e) {
                    // The proxy answers a second after the last connection (on the test clock).
                    ShadowSystemClock.advanceBy(Duration.ofMillis(500));
                    continue;
                }
                if (read == -1) {
                    String text = response.toString("ISO-8859-1");
                    // The header block is taken to end at two bare newlines, and the body starts
                    // two characters later. The status must be 206.
                    int header = text.indexOf("\n\n");
                    assertTrue(text, text.startsWith("HTTP/1.1 206") && header > 0);
                    return Arrays.copyOfRange(response.toByteArray(), header + 2, response.size());
                }
                response.write(buffer, 0, read);
            }
            throw new AssertionError("no complete response");
        }
    }
}
