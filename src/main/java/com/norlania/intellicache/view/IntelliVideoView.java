package com.norlania.intellicache.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.db.Segment;
import com.norlania.intellicache.loader.CacheLoader;
import com.norlania.intellicache.loader.HttpLoader;
import com.norlania.intellicache.loader.OnSaveSegmentListener;
import com.norlania.intellicache.loader.SegmentLoader;
import com.norlania.intellicache.proxy.MySSLSocketFactory;
import com.norlania.intellicache.proxy.Option;
import com.norlania.intellicache.proxy.VideoSegments;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;

public class IntelliVideoView extends VideoView {

    /**
     *  The proxy binds to port 9000 by default
     */
    private static final String PROXY = "http://127.0.0.1:9000";

    /**
     * Replaced on each proxied setVideoURI call, and stopped and cleared on detach. It is null
     * before the first URI is set.
     */
    private Proxy proxy;
    /**
     *  Checks to see if one of the OnPrepared
     *  set from {@link android.widget.VideoView#setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener)}
     *  has been already set
     */
    private boolean onPreparedSet = false;
    /**
     *  Holds all of the OnPrepared listeners
     *
     * @see #setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener)
     * @see #init()
     */
    private List<MediaPlayer.OnPreparedListener> onPreparedListeners = new ArrayList<>();
    /**
     *  Responds to the video size changing
     */
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = null;
    /**
     *  Notified when the video starts, i.e. once its size is known
     */
    private OnVideoStateChangedListener videoStateChangedListener;

    public IntelliVideoView(Context context) {
        super(context);
        init();
    }

    public IntelliVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IntelliVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public IntelliVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     *  Sets up the internal system listeners
     */
    private void init() {
        // Registered from each constructor right after super, while onPreparedSet is still false.
        // It therefore takes the first-call branch of setOnPreparedListener and becomes the
        // listener passed to VideoView, and later calls land in onPreparedListeners.
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                for (MediaPlayer.OnPreparedListener l : onPreparedListeners) {
                    l.onPrepared(mp);
                }
                // The size listener is installed only once playback is prepared. It fires
                // onVideoStarted on every size change reported, not just the first, so that
                // callback can run more than once per video.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        if (videoSizeChangedListener != null) {
                            videoSizeChangedListener.onVideoSizeChanged(mp, width, height);
                        }
                        if (videoStateChangedListener != null) {
                            videoStateChangedListener.onVideoStarted(mp);
                        }
                    }
                });
            }
        });
    }

    public void setVideoStateChangedListener(OnVideoStateChangedListener videoStateChangedListener) {
        this.videoStateChangedListener = videoStateChangedListener;
    }

    /**
     * Not handed to the MediaPlayer directly. It is stored and called from the size listener that
     * init installs at prepare time, so it only sees changes after preparation; passing null stops
     * forwarding.
     */
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        this.videoSizeChangedListener = listener;
    }

    /**
     *  Adds the given listener to the set.
     *  Overrides {@link VideoView#setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener)}
     *  in order to hold multiple listeners.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        // The first listener ever passed, the internal one from init, goes to VideoView. Later
        // ones are kept in call order, and passing an instance already in the list has no effect.
        if (!onPreparedSet) {
            onPreparedSet = true;
            super.setOnPreparedListener(l);
        } else if (!onPreparedListeners.contains(l)) {
            onPreparedListeners.add(l);
        }
    }

    /**
     * Only http and https URIs are routed through the proxy, and others play as given, though a
     * new proxy is still created. baseUrl is the key under which cached segments are stored and
     * looked up.
     */
    public void setVideoURI(String baseUrl, Uri videoUri) {
        super.setVideoURI(initProxy(baseUrl, videoUri));
    }

    @TargetApi(21)
    public void setVideoURI(String baseUrl, Uri videoUri, Map<String, String> headers) {
        super.setVideoURI(initProxy(baseUrl, videoUri), headers);
    }

    /**
     * Takes the actual Url and translate it to our offline URL. And initializes the proxy server for
     * downloading the video.
     * @param videoUri The actual video URI
     * @return URI created that refer to our offline transfer protocol server.
     */
    private Uri initProxy(String baseUrl, Uri videoUri) {
        // Every proxy binds port 9000, so the old one must be stopped, closing its listening
        // socket, before the new one binds.
        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
        File externalCacheDir = getContext().getExternalCacheDir();
        final Cache cache = new Cache(Database.getInstance(getContext().getApplicationContext()));
        proxy = new Proxy(externalCacheDir, cache);

        if (videoUri.getScheme().startsWith("http")) {
            String s = videoUri.toString();
            videoUri = Uri.parse(String.format("%s/%s", PROXY, s));
            proxy.videoUrl = s;
            // init must come before start. If the port could not be bound, socket stays null and
            // start throws IllegalStateException out of setVideoURI.
            proxy.init(baseUrl);
            proxy.start();
        }

        return videoUri;
    }

    /**
     *  Gets the content length of the video, as reported
     *  by the internal proxy.
     * @return the content length
     */
    public long getVideoContentLength() {
        // It stays 0 until the proxy has answered a request, and is 0 while there is no
        // proxy.
        return proxy == null ? 0 : proxy.getContentLength();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the accept loop, closes the listening socket and quits the handler looper, so port
        // 9000 is released when the view leaves the window.
        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
        super.onDetachedFromWindow();
    }

    public interface OnVideoStateChangedListener {
        void onVideoStarted(MediaPlayer mp);
    }

    /**
     * Single-use local HTTP server: stop sets isRunning false and nothing resets it, so the view
     * builds a new proxy rather than restarting one. As OnSaveSegmentListener it receives the
     * bytes HttpLoader downloads.
     */
    private static class Proxy implements Runnable, OnSaveSegmentListener {

        private final static String LOG_TAG = Proxy.class.getName();

        /**
         * Fixed at 9000 so it matches the PROXY address that rewritten URIs point to.
         */
        private int port = 0;
        private ServerSocket socket;
        /**
         * Created here so calling stop on a proxy that was never started does not throw. start
         * replaces it with a fresh thread.
         */
        private Thread thread = new Thread(this);
        private boolean isRunning = true;
        /**
         * The most recent player connection; each new accept closes the previous one and replaces
         * it.
         */
        private Socket client;
        private File cacheDir;
        private String baseUrl;
        private String videoUrl;
        private Cache cache;
        /**
         * Both hold the length the origin reported for the whole video. videoLength is also stored
         * with each saved segment.
         */
        private long videoLength, contentLength;
        /**
         * Bound to the looper thread that run spawns; requests posted to it are handled one at a
         * time there.
         */
        private Handler handler;
        /**
         * Set by stream, then shut down and cleared by getLength.
         */
        private DefaultHttpClient http;

        public Proxy(File cacheDir, Cache cache) {
            super();
            this.port = 9000;
            this.cacheDir = cacheDir;
            this.cache = cache;
        }

        public long getContentLength() {
            return contentLength;
        }

        @Override
        public void onSaveCacheSegment(ByteArrayOutputStream os, Option option) throws IOException {
            saveCache(os, option);
        }

        /**
         * Initialize the internal proxy server
         * @param baseUrl
         */
        public void init(String baseUrl) {
            try {
                // Binding only to the loopback address means only connections from the same device
                // reach the proxy.
                this.socket = new ServerSocket(this.port, 0, InetAddress.getByAddress(new byte[] {127,0,0,1}));
                this.baseUrl = baseUrl;
                Log.d(LOG_TAG, "port " + this.port + " obtained");
            } catch (UnknownHostException e) {
                Log.e(LOG_TAG, "Error initializing server", e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error initializing server", e);
            }
        }

        public void start() {
            if (this.socket == null) {
                throw new IllegalStateException("Cannot start proxy; it has not been initialized.");
            }
            this.thread = new Thread(this);
            this.thread.start();
        }

        public void stop() {
            Log.e(Proxy.class.getName(), "STOP CALLED");
            this.isRunning = false;

            // Closing the socket makes a blocked accept in run throw. The loop then sees isRunning
            // false and exits.
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (Exception e) {
                    // Do nothing
                }
                this.socket = null;
            }

            if (this.thread == null) {
                throw new IllegalStateException("Cannot stop proxy; it has not been started.");
            }

            // Waits at most half a second for the accept thread, so stop returns even if that
            // thread has not yet ended.
            this.thread.interrupt();
            try {
                this.thread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Ends the handler's looper thread once the request it is running, if any, is done.
            if (this.handler != null) {
                this.handler.getLooper().quit();
            }
        }

        @Override
        public void run() {
            Log.d(LOG_TAG, "running");
            // Spawns a separate looper thread whose handler runs request handling, leaving this
            // thread free to keep accepting connections.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    Proxy.this.handler = new Handler();
                    Looper.loop();
                }
            }).start();

            /*
             *      Handles each message passed from the video player
             */
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(LOG_TAG, "client connected");
                        // A null option means no header was read, or the path was not the proxied
                        // video URL. The connection is then closed without any response.
                        Option option = readRequest();
                        if (option == null) {
                            Proxy.this.client.close();
                            return;
                        }

                        processRequest(option);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            };

            while (isRunning) {
                try {
                    Socket client = this.socket.accept();
                    if (client != null) {
                        client.setKeepAlive(true);
                        if (this.client != null) {
                            this.client.close();
                        }
                        this.client = client;
                        // Removing the pending runnable before reposting it debounces connections:
                        // if the player opens several within a second, only the latest client is
                        // served, since each accept closed the one before. Example: connections at
                        // 0 ms and 400 ms lead to one run at about 1400 ms, for the second.
                        this.handler.removeCallbacks(r);
                        this.handler.postDelayed(r, 1000);
                    }
                } catch (SocketTimeoutException e) {

                } catch (IOException e) {
                    // Also reached when stop closes the socket; the loop then ends because
                    // isRunning is false.
                    Log.e(LOG_TAG, "Error connecting to client", e);
                }
            }
            Log.d(LOG_TAG, "Proxy interrupted. Shutting down.");
        }


        /**
         * Reads a request from the current client and generates an {@link Option} for it.
         * If no header could be read, null is returned.
         * @return A request or null.
         * @throws IOException If the read cannot be completed.
         */
        private Option readRequest() throws IOException {
            InputStream is;
            is = this.client.getInputStream();

            String header = extractHeader(is);

            if (header != null) {
                StringTokenizer st = new StringTokenizer(header);
                String method = st.nextToken();
                String realUri = st.nextToken();
                realUri = realUri.substring(1);
                if (videoUrl == null || !videoUrl.equals(realUri)) {
                    Log.w(LOG_TAG, "Request for an unexpected URL");
                    return null;
                }
                String[] s = header.split("\n");
                String range = null;
                for(String r : s) {
                    // Header names are matched case-insensitively by prefix, and the first
                    // matching line wins.
                    if (r.toLowerCase().startsWith("range")) {
                        range = r;
                        break;
                    }
                }

                Option option = new Option();
                option.baseUrl = baseUrl;
                if (range != null) {
                    // Only the first byte position is used; a range end is ignored and the
                    // response runs to the end of the video. Example: Range: bytes=500-999 gives "
                    // bytes=500-999" after the colon, then " 500-999", then " 500", then 500.
                    option.start = Long
                            .parseLong(
                                    String.copyValueOf(
                                            range
                                                    .split(":")[1]
                                                    .toCharArray())
                                            .replace("bytes=", "")
                                            .split("-")[0]
                                            .trim());
                } else {
                    // No Range header means the whole video from byte 0.
                    option.start = 0;
                }
                option.url = realUri;
                option.method = method;
                return option;
            }
            return null;
        }

        /**
         * Reads header lines up to the blank line that ends them, or to end of stream, joining
         * them with newlines. It returns null on a read error or when no line was read.
         */
        private String extractHeader(InputStream is) {
            StringBuilder builder = new StringBuilder();
            String line, header;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
                while (true) {
                    line = reader.readLine();
                    if (line == null || line.equals("")) {
                        break;
                    }
                    builder.append(line + "\n");
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error parsing request", e);
                return null;
            }

            header = builder.toString();
            if (header.isEmpty()) {
                Log.i(LOG_TAG, "Proxy client closed connection without a request.");
                return null;
            }

            return header;
        }

        /**
         * Streams data from a specified request.
         * @param realRequest The request.
         * @return The response to read the data from, or null if the request failed.
         */
        private HttpResponse stream(HttpUriRequest realRequest) {
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(
                    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)
            );
            try {
                schReg.register(new Scheme("https", new MySSLSocketFactory(), 443));
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }

            // Kept in the field so getLength can shut down this client's connections once the
            // length is known. Protocol or network errors leave the response null.
            this.http = new DefaultHttpClient();
            HttpResponse response = null;
            try {
                response = this.http.execute(realRequest);
            } catch (ClientProtocolException e) {
                Log.e(LOG_TAG, "Error downloading", e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error downloading", e);
            }

            return response;
        }

        /**
         * Processes a request for video content from the current client,
         * writing the response header and then the video segments,
         * from the cache or from the network.
         * @param option The request to fill.
         * @throws IOException If the response cannot be written.
         */
        private void processRequest(Option option) throws IllegalStateException, IOException {
            // A new connection replaces this.client while this request streams; the rest of this
            // response still goes to the client that asked for it.
            final Socket client = this.client;
            try {
                //  Request has not been made, make it
                HttpResponse realResponse = getHttpResponse(option);
                // Only the origin's status, headers and length are used from this response, and
                // its body is not read here.
                videoLength = getLength(realResponse);
                // end is exclusive and equals the total length, so a 2000-byte video spans bytes 0
                // to 1999.
                option.end = videoLength;
                this.contentLength = videoLength;

                //  Build the HTTP response
                StringBuilder httpString = buildHttpString(realResponse, option.start, option.end);

                // getBytes uses the platform default charset for the header text.
                byte[] buffer = httpString.toString().getBytes();
                client.getOutputStream().write(buffer, 0, buffer.length);

                client.getOutputStream().flush();
                // buildHttpString sets status 416 when start is at or past the length. In that
                // case only the header is sent.
                if (realResponse.getStatusLine().getStatusCode() == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    return;
                }

                List<Segment> segments = getSegments(option);

                VideoSegments videoSegments = buildSegmentList(option, segments);

                SegmentLoader segmentLoader;
                // Streaming begins at the segment covering the requested start and walks forward.
                // Each segment comes from a cache file if isCached, otherwise from the network,
                // and the loop stops early once stop clears isRunning.
                Segment segment = videoSegments.getVideoSegment(option.start);
                while (segment != null && isRunning) {
                    if (segment.isCached) {
                        segmentLoader = new CacheLoader(segment, option, client.getOutputStream());
                    } else {
                        // HttpLoader also receives the following segment and this proxy as its
                        // OnSaveSegmentListener, so downloaded bytes return through
                        // onSaveCacheSegment to saveCache.
                        segmentLoader = new HttpLoader(segment, videoSegments.getNext(), option, client.getOutputStream(), this);
                    }

                    segmentLoader.read();
                    segment = videoSegments.nextSegment();
                }
            } catch (Exception e) {
                Log.e(Proxy.class.getName(), e.getMessage());
                // On any failure the output stream and socket are closed, ending the player's
                // connection.
                if (!client.isOutputShutdown()) {
                    client.getOutputStream().close();
                }
                client.close();
            } finally {
                if (client != null && !client.isOutputShutdown()) {
                    client.getOutputStream().close();
                }
            }
        }

        private long getLength(HttpResponse realResponse) throws IOException {
            HttpEntity entity = realResponse.getEntity();
            // The origin was asked for bytes=0-, so this content length covers the whole video.
            // HttpEntity reports a negative value when the origin sent no length.
            long length = entity.getContentLength();

            // The connection manager is shut down first, and errors closing the content are
            // ignored, since the body is never needed.
            this.http.getConnectionManager().shutdown();
            try {
                entity.getContent().close();
            } catch (Exception e) {

            }
            this.http = null;

            return length;
        }

        private VideoSegments buildSegmentList(Option option, List<Segment> segments) {
            // Builds the segment layout for the whole video length from the cached segments.
            // fillGaps runs only after all cached segments are added.
            VideoSegments videoSegments = new VideoSegments(option.baseUrl, option.end);
            videoSegments.addSegments(segments);
            videoSegments.fillGaps();

            return videoSegments;
        }

        private List<Segment> getSegments(Option option) {
            // bind and release bracket each database access, here and in saveCache.
            this.cache.bind();
            List<Segment> segments = this.cache.getCaches(option.baseUrl);
            this.cache.release();

            return segments;
        }

        private HttpResponse getHttpResponse(Option option) {
            HttpUriRequest realRequest = new HttpGet(option.url);
            // Always asks the origin from byte 0, whatever the player requested, so the reported
            // length is the full size.
            realRequest.setHeader("Range", String.format("bytes=%s-", 0));

            return stream(realRequest);
        }

        /**
         * Caches a recently-read video segment.
         * @param baos The segment to cache.
         * @param request The request that yielded the video segment.
         * @throws IOException If the caching directory or file cannot be written.
         */
        private void saveCache(ByteArrayOutputStream baos, Option request) throws IOException {
            // Empty buffers produce no file and no database row, but the stream is still closed
            // below.
            if (baos.size() > 0) {
                // A random UUID name gives each saved segment its own file.
                File cacheFile = new File(this.cacheDir, String.format("%s.cache", UUID.randomUUID().toString()));
                FileOutputStream fos = new FileOutputStream(cacheFile, false);

                try {
                    baos.writeTo(fos);

                    fos.flush();
                } finally {
                    fos.close();
                }

                this.cache.bind();
                // Each row records baseUrl, the byte offset request.start, the file's length and
                // the full video length. mergeCacheFiles then runs for that same baseUrl.
                this.cache.insertCache(request.baseUrl, request.start, cacheFile.length(), cacheFile, this.videoLength);
                this.cache.mergeCacheFiles(request.baseUrl);
                this.cache.release();
            }

            //  Dispose the original stream
            baos.flush();
            baos.close();
        }

        private StringBuilder buildHttpString(HttpResponse realResponse, long start, long end) {
            // A start at or beyond the length turns the copied origin status into 416.
            if (start >= end) {
                realResponse.setStatusCode(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            }
            // Example: start 500 and end 2000 give Content-Range 500-1999/2000 and Content-Length
            // 1500. setHeader replaces any values of these the origin sent.
            realResponse.setHeader(new BasicHeader("Content-Range", String.format("%s-%s/%s", start, end - 1, end)));
            realResponse.setHeader(new BasicHeader("Content-Length", String.valueOf(end - start)));

            StatusLine line = realResponse.getStatusLine();
            StringBuilder httpString = new StringBuilder();
            HttpResponse response = new BasicHttpResponse(line);
            response.setHeaders(realResponse.getAllHeaders());
            httpString.append(response.getStatusLine().toString());
            List<String> addedHeaders = new ArrayList<String>();
            httpString.append("\n");
            // Only the first header of each name is written, so repeated origin headers collapse
            // to one. Lines end in a bare newline, and an empty line ends the header.
            for (Header h : response.getAllHeaders()) {
                if (!addedHeaders.contains(h.getName())) {
                    httpString.append(h.getName()).append(": ").append(h.getValue()).append("\n");
                    addedHeaders.add(h.getName());
                }
            }
            httpString.append("\n");

            return httpString;
        }
    }
}
