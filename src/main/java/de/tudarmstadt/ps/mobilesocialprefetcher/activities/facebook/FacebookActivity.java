/*
 * Hosts the Facebook web view, injects a script from the assets, and acts on the page's video
 * events. onCreate builds a Prefetcher over the shared cache database and registers a listener.
 * Clicks on internally hosted videos are resolved synchronously by FacebookLinkResolverTask;
 * external links are resolved asynchronously by LinkResolverTask. Either result becomes a player
 * intent through IntentLauncher. Start and stop events for prefetching begin or cancel preload
 * jobs keyed by link, and onStop cancels all of them. The dialog field is shared by showDialog and
 * closeDialog, which both post their work to the UI thread.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.Session;
import com.norlania.intellicache.db.Cache;
import com.norlania.intellicache.db.Database;
import com.norlania.intellicache.prefetcher.Loader;
import com.norlania.intellicache.prefetcher.OnTaskStateChangedListener;
import com.norlania.intellicache.prefetcher.Prefetcher;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.WebViewActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.webview.FacebookWebView;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.SessionRetriever;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching.BaseUrlBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.ExternalLinkResolverTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.FacebookLinkResolverTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.LinkResolverTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.OnLinkResolvedListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Constants;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.StringJoinerUtil;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.VideoIntentUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class FacebookActivity extends WebViewActivity implements OnTaskStateChangedListener {

    /**
     * Instance of the video prefetcher.
     */
    private Prefetcher prefetcher;

    /**
     * The video web view.
     */
    private FacebookWebView webView;

    /**
     * A dialog which is shown during loading actions.
     */
    private ProgressDialog dialog;

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.facebook);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_browser);

        Cache cache = new Cache(Database.getInstance(getApplicationContext()));
        // Prefetched files are stored in the external cache directory (the internal one while
        // external storage is unavailable), tracked by the shared cache database.
        File cacheDir = getExternalCacheDir();
        // The activity itself is the task-state listener, but onPreloadTaskFinished ignores the
        // callback.
        prefetcher = new Prefetcher((cacheDir != null ? cacheDir : getCacheDir()).getPath(), cache, this);

        // load javascript
        String jsLogic = "";
        try {
            jsLogic = loadJavascript(getString(R.string.facebook_js_file));
        } catch (IOException e) {
            Logger.log(FacebookActivity.class.getName(), LogLevel.ERROR, e.toString());
        }

        // init web view
        webView = (FacebookWebView) findViewById(R.id.webView);
        // setLayerType exists only from Honeycomb on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setJsLogic(jsLogic);
        webView.initializeWithDefaultSettings();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FacebookActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
                // The toast does not wait for the user, so the page's script goes on at once.
                result.confirm();

                return true;
            }
        });
        webView.setOnVideoClickedListener(new FacebookWebView.OnVideoClickedListener() {

            @Override
            public void onInternalHosterVideoClicked(final String videoId, final String url) {
                try {
                    showDialog();

                    // init components
                    PrefetchedVideosDataSource ds = new PrefetchedVideosDataSource(
                            FacebookDbConnection.getInstance(getApplicationContext())
                    );
                    Session session = new SessionRetriever().getActiveSession(getApplicationContext());
                    FacebookLinkResolverTask fbLinkResolver = new FacebookLinkResolverTask(session, videoId, url, ds);
                    String resultUrl = fbLinkResolver.resolveSynchrononusly();

                    if (resultUrl != null) {
                        HashMap<String, String> resultMap = new HashMap<String, String>();
                        // For internally hosted videos, uri and baseURL are both the resolved URL.
                        resultMap.put("uri", resultUrl);
                        resultMap.put("baseURL", resultUrl);
                        resultMap.put("title", fbLinkResolver.getTitle());
                        startVideoPlayer(resultMap);
                    } else {
                        showVideoResolveError();
                    }
                    closeDialog();
                } catch (Exception e) {
                    Logger.log(FacebookActivity.class.getName(), LogLevel.ERROR, e.toString());
                    closeDialog();
                    showVideoResolveError();
                }
            }

            @Override
            public void onExternalHosterVideoClicked(final String urlFromFacebook) {
                // The dialog opens before validation; an invalid URL just closes it without a
                // message.
                showDialog();
                if (isValidVideoUrlFromFeed(urlFromFacebook)) {
                    // build base url
                    final String baseUrl = BaseUrlBuilder.getBaseUrl(urlFromFacebook);

                    // resolve with video link resolver
                    LinkResolverTask task = new LinkResolverTask(new OnLinkResolvedListener() {
                        @Override
                        public void onLinkResolved(final boolean success, final String url,
                                                   final String title) {
                            // The callback's thread is not fixed here, so the dialog and the toast
                            // are handled on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeDialog();
                                    if (success) {
                                        HashMap<String, String> map = new HashMap<String, String>();

                                        map.put("uri", url);
                                        map.put("baseURL", baseUrl);
                                        map.put("title", title);

                                        startVideoPlayer(map);
                                    } else
                                        Toast.makeText(FacebookActivity.this, R.string.video_cannot_be_played, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    PrefetchedVideosDataSource ds = new PrefetchedVideosDataSource(
                            FacebookDbConnection.getInstance(getApplicationContext())
                    );
                    // Returns at once; the dialog is closed in onLinkResolved.
                    task.runAsync(ExternalLinkResolverTask.createDefaultLinkResolvers(ds, baseUrl));
                } else {
                    closeDialog();
                }
            }

            /**
             * Checks whether the given URL is an http(s) link or a youtu.be link.
             * @param url the url
             * @return <code>true</code>, if the URL is valid.
             */
            private boolean isValidVideoUrlFromFeed(String url) {
                return url.startsWith("http://") || url.startsWith("https://") || url.contains("youtu.be");
            }

            /**
             * Starts the video player.
             * @param videoInfo the video info
             */
            private void startVideoPlayer(HashMap<String, String> videoInfo) {
                if (videoInfo != null) {
                    runOnUiThread(new IntentLauncher(videoInfo));
                }
            }

            @Override
            public void onAbort() {
                // Stops and releases the web view before leaving the activity.
                webView.stopLoading();
                webView.release();
                finishActivity();
            }

            @Override
            public void onStartPrefetchIntHosterVideo(String videoId, String link) {
                // Checking both conditions keeps a link that is already cached or already loading
                // from getting a second job.
                if (!prefetcher.isAlreadyPrefetched(link) && !prefetcher.isPreloadJobRunning(link)) {
                    prefetcher.startPreloadJob(link);
                }
            }

            @Override
            public void onStopPrefetchIntHosterVideo(String videoId, String link) {
                // Only a running job is cancelled; a finished prefetch stays cached.
                if (prefetcher.isPreloadJobRunning(link)) {
                    prefetcher.cancelPreloadJob(link);
                }
            }

            @Override
            public void onStartPrefetchExtHosterVideo(String link) {
                // Same rule as for internally hosted videos, keyed only by the link.
                if (!prefetcher.isAlreadyPrefetched(link) && !prefetcher.isPreloadJobRunning(link)) {
                    prefetcher.startPreloadJob(link);
                }
            }

            @Override
            public void onStopPrefetchExtHosterVideo(String link) {
                if (prefetcher.isPreloadJobRunning(link)) {
                    prefetcher.cancelPreloadJob(link);
                }
            }

        });
        // Navigation starts only after the script, clients and listener are all in place.
        webView.goToSocialNetwork();
    }

    /**
     * Shows a toast which indicates that the called video can not be resolved.
     */
    private void showVideoResolveError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FacebookActivity.this, R.string.video_cannot_be_played, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a loading dialog.
     */
    private void showDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Indeterminate and not cancelable, so the user can't dismiss it while a link
                // resolves.
                dialog = ProgressDialog.show(FacebookActivity.this, "", "", true, false);
                dialog.show();
            }
        });
    }

    /**
     * Closes the loading dialog if it exists.
     */
    private void closeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runnables posted from one thread run in order, so a close posted after a show
                // dismisses that show's dialog.
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }

    /**
     * Loads the JavaScript logic from assets folder.
     *
     * @param name the file name in the assets folder
     * @return the file content
     * @throws IOException
     */
    private String loadJavascript(String name) throws IOException {
        InputStream input = getAssets().open(name);
        // The prefix lets the script be run by loading it as a javascript: URL.
        return "javascript:" + StringJoinerUtil.inputStreamToString(input);
    }

    @Override
    protected String getUrlForShareIntent() {
        return webView.getUrl();
    }

    @Override
    protected void onRefreshRequested() {
        webView.reload();
    }

    @Override
    protected boolean onHomeButtonClicked() {
        // Returns false when there is no history, so the caller handles the home press itself.
        boolean isHandled = false;

        if (webView.canGoBack()) {
            webView.goBack();
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    protected void onStop() {
        if(prefetcher != null) {
            // Stops every preload job whenever the activity leaves the foreground.
            prefetcher.cancelAll();
        }
        super.onStop();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every activity started from here, including the video player, slides in from the left.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action = event.getAction();

        // Only the down event of Back is handled; it is consumed both when going back and when
        // finishing.
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finishActivity();
                    }
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes current activity with slide out animation.
     */
    private void finishActivity() {
        // The transition is overridden right after finish so the exit slides to the right.
        finish();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    @Override
    public void onPreloadTaskFinished(Loader loader) {
        // nothing to do
    }

    /**
     * Helper class to launch a new intent in an asynchronous way.
     */
    private class IntentLauncher implements Runnable {
        /**
         * Captured on the listener's thread and read later when run on the UI thread; the intent
         * is tagged as a Facebook video.
         */
        HashMap<String, String> videoInfo;

        public IntentLauncher(HashMap<String, String> videoInfo) {
            this.videoInfo = videoInfo;
        }

        @Override
        public void run() {
            Intent intent = VideoIntentUtil.createPlayVideoIntent(getApplicationContext(), videoInfo, Constants.VIDEO_FROM_FACEBOOK);
            startActivity(intent);
        }
    }

}
