package com.norlania.intellicache.convert;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ExternalLinkResolverTask extends SocialNetworkLinkResolver {

    /**
     * Used as both the connect timeout and the socket read timeout, in milliseconds.
     */
    private static final int CONNECTION_TIMEOUT = 12000;
    /**
     * Each service URL can be overridden by a system property; the encoded video URL is appended
     * to it.
     */
    public static final String YOUTUBE_DL_WEB_SERVICE_URL = System.getProperty("intellicache.youtubedl.url", "http://203.0.113.1:8089/?url=");
    public static final String YOUTUBE_DL_WEB_SERVICE_FALLBACK_URL = System.getProperty("intellicache.youtubedl.fallback.url", "http://203.0.113.2:8089/?url=");
    public static final String YOUTUBE_DL_WEB_SERVICE_SECOND_FALLBACK_URL = System.getProperty("intellicache.youtubedl.second.fallback.url", "http://203.0.113.3:8089/?url=");
    /**
     * createDefaultLinkResolvers makes one task per entry; LinkResolverTask runs them all at once,
     * so this order gives no priority.
     */
    public static final String YOUTUBE_DL_WEB_SERVICES[] = new String[] {
            YOUTUBE_DL_WEB_SERVICE_URL, YOUTUBE_DL_WEB_SERVICE_FALLBACK_URL, YOUTUBE_DL_WEB_SERVICE_SECOND_FALLBACK_URL};

    private String webserviceUrl;
    /**
     * success and title are set by resolveSynchrononusly and read by run when it calls the
     * listener.
     */
    private boolean success = false;
    private String title = "";

    public ExternalLinkResolverTask(String youtubeDlWebserviceUrl, String url) {
        super(url);
        this.webserviceUrl = youtubeDlWebserviceUrl;
    }

    /**
     * Callers must set a listener on each returned task before starting it, because run calls it
     * without a null check.
     */
    public static List<SocialNetworkLinkResolver> createDefaultLinkResolvers(String videoUrl) {
        List<SocialNetworkLinkResolver> resolvers = new ArrayList<SocialNetworkLinkResolver>();
        for (String webserviceUrl : YOUTUBE_DL_WEB_SERVICES) {
            resolvers.add(createExternalLinkResolver(webserviceUrl, videoUrl));
        }
        return resolvers;
    }

    private static SocialNetworkLinkResolver createExternalLinkResolver(String youtubeDlWebServiceUrl,
                                                                        String videoUrl) {
        return new ExternalLinkResolverTask(youtubeDlWebServiceUrl, videoUrl);
    }

    @Override
    public String resolveSynchrononusly() {
        String resultUrl = null;
        Map<String, String> result = null;
        // The fields are reset so a repeated call does not report the previous result.
        title="";
        success = false;
        if (result == null) {
            try {
                Video video = getVideoInfoFromHoster(webserviceUrl, url);
                // A null Video means the service returned nothing usable, so the task fails with a
                // null URL.
                success = video == null ? false : true;
                resultUrl= success ? video.getLink() : null;

                if (success) {
                    title = video.getTitle();
                }

                // Only a link the service already found is replaced; getVideoId yielding "" or
                // extract yielding "" keeps the service's link.
                if (video != null && DailyMotion.isDailyMotionUrl(url)) {
                    try {
                        String dailymotionId = DailyMotion.getVideoId(url);
                        if (!dailymotionId.equals("")) {
                            // An empty result (page not fetched or no stream found) keeps the service's link.
                            String dailymotionUrl = DailyMotion.extract(dailymotionId, DailyMotion.quality.standard);
                            if (!dailymotionUrl.equals("")) {
                                resultUrl = dailymotionUrl;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(ExternalLinkResolverTask.class.getName(), e.toString());
                    }
                }
            } catch (IOException e) {
                Log.e(ExternalLinkResolverTask.class.getName(), e.toString());
            }
        } else {
            success = true;
            resultUrl = result.get(Constants.URI);
            title = result.get(Constants.TITLE);

        }
        try {
            if (success && resultUrl != null && !resultUrl.startsWith("file:///")) {
                success = isUrlAccessible(resultUrl);
            }
        } catch (Exception e) {
            // A malformed URL or a network error marks failure, but the URL is still returned.
            success = false;
        }
        return resultUrl;
    }

    private Video getVideoInfoFromHoster(String webServiceUrl, String link) throws IOException {
        Video ret;

        // The page URL is URL-encoded in UTF-8 so it can travel as a query parameter value.
        HttpGet httpGet = new HttpGet(webServiceUrl + URLEncoder.encode(link, "UTF-8"));
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOUT);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

        StringBuilder builder = new StringBuilder();
        HttpResponse httpResponse = httpClient.execute(httpGet);

        HttpEntity entity = httpResponse.getEntity();
        InputStream content = entity.getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } finally {
            // The reader is closed and the client shut down even when reading fails; the
            // IOException then propagates to the caller.
            reader.close();
            httpClient.getConnectionManager().shutdown();
        }

        String responseString = builder.toString();
        ret = null;
        // Response format: "<title>!@!<direct url>"
        if (!responseString.equals("")) {
            String[] parts = responseString.split("!@!");
            if (parts.length > 1) {
                String title = parts[0];
                String videoDirectUrl = parts[1];
                ret = new Video(videoDirectUrl, "", title, 0);
            }
        }

        return ret;
    }

    @Override
    public void resolveAsynchronously() {
        start();
    }

    @Override
    public void run(){
        // Thread.run with no Runnable does nothing, so resolution happens on this thread after it.
        super.run();
        String resultUrl = resolveSynchrononusly();
        listener.onLinkResolved(success, resultUrl, title);
    }

    private boolean isUrlAccessible(String u) throws IOException {
        URL url = new URL(u);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        int status = httpURLConnection.getResponseCode();
        httpURLConnection.disconnect();
        // Only exactly 200 counts as reachable; any other status marks the task as failed.
        return status == HttpURLConnection.HTTP_OK;
    }

}
