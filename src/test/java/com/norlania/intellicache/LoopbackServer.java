package com.norlania.intellicache;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Test stand-in on 127.0.0.1: files with Range support under /files/NAME and a link service under
 * /ytdl/?url= that answers "title!@!url" for its own file links (as the link service does for a
 * direct video link).
 */
public class LoopbackServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When set, the link service counts down paused and waits for resume before it answers. */
    public volatile boolean holdLinks;
    public final CountDownLatch paused = new CountDownLatch(1);
    public final CountDownLatch resume = new CountDownLatch(1);
    private final HttpServer server;
    private final File dir;

    public LoopbackServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/files/", this::file);
        server.createContext("/ytdl/", ex -> {
            if (holdLinks) {
                paused.countDown();
                try {
                    resume.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            String url = URLDecoder.decode(ex.getRequestURI().getRawQuery().substring(4), "UTF-8");
            byte[] body = ("Title!@!" + url).getBytes("UTF-8");
            ex.sendResponseHeaders(url.startsWith(base() + "/files/") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String name) {
        return base() + "/files/" + name;
    }

    /** Writes a file of random bytes to be served under url(name). */
    public byte[] put(String name, int length) throws IOException {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        Files.write(new File(dir, name).toPath(), data);
        return data;
    }

    public void stop() {
        resume.countDown();
        server.stop(0);
    }

    private void file(HttpExchange ex) throws IOException {
        try {
            byte[] data = Files.readAllBytes(new File(dir, ex.getRequestURI().getPath().substring(7)).toPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(ex.getRequestURI().getPath() + " " + range);
            int start = 0, end = data.length - 1;
            if (range != null) {
                String[] r = range.replace("bytes=", "").split("-", -1);
                start = Integer.parseInt(r[0]);
                if (!r[1].isEmpty()) end = Math.min(end, Integer.parseInt(r[1]));
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
            OutputStream os = ex.getResponseBody();
            os.write(data, start, end + 1 - start);
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }
}
