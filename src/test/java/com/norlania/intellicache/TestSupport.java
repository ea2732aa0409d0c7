package com.norlania.intellicache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.prefetcher.Loader;
import com.norlania.intellicache.prefetcher.Prefetcher;

import com.norlania.intellicache.view.IntelliVideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

public final class TestSupport {
    private TestSupport() {
    }

    /** Robolectric gives each test a new application; the singleton must not keep the last one. */
    public static void resetDatabase() throws Exception {
        Field instance = Database.class.getDeclaredField("instance");
        instance.setAccessible(true);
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
        Map<String, Loader> tasks = field(prefetcher, "tasks");
        for (Loader loader : new ArrayList<>(tasks.values())) {
            loader.join(20000);
            assertFalse(loader.isAlive());
        }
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
        try (Socket socket = new Socket("127.0.0.1", 9000)) {
            socket.setSoTimeout(50);
            OutputStream os = socket.getOutputStream();
            os.write(("GET /" + url + " HTTP/1.1\r\nRange: " + range + "\r\n\r\n").getBytes("ISO-8859-1"));
            os.flush();
            InputStream is = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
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
