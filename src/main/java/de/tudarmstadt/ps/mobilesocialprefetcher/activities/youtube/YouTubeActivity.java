/*
 * Wraps the mobile YouTube site in a web view and routes video clicks into the app's player.
 * onCreate installs a script and a listener: a click on a watch link shows a non-cancelable
 * progress dialog, derives the base URL and video id from the clicked URL, and starts a link
 * resolver. The resolver's callback, moved to the UI thread, closes the dialog and either opens
 * the player or shows a toast. Back and the home button walk the page history before closing the
 * screen, and onDestroy closes the dialog and releases the web view.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.WebViewActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.webview.YouTubeWebView;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.prefetching.BaseUrlBuilder;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.ExternalLinkResolverTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.LinkResolverTask;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo.OnLinkResolvedListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Constants;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.VideoIntentUtil;

import java.util.HashMap;

/**
 * Browses the mobile YouTube site in a web view. A clicked video is resolved to a playable link
 * and opened in the app's player as a YouTube video.
 */
public class YouTubeActivity extends WebViewActivity {

    /**
     * Loaded after each page: hands every click on a watch link to the web view's JS interface
     * instead of letting the page open the video itself.
     */
    private static final String JS_LOGIC = "javascript:(function(){"
            + "if(window.socialMonitorClickHook){return;}"
            + "window.socialMonitorClickHook=true;"
            + "document.addEventListener('click',function(e){"
            + "var a=e.target;"
            + "while(a&&a.tagName!='A'){a=a.parentNode;}"
            + "if(a&&a.href&&a.href.indexOf('/watch')>=0){"
            + "e.preventDefault();e.stopPropagation();"
            + "window.socialMonitor.onYouTubeVideoClicked(a.href);}"
            + "},true);})()";

    /**
     * The YouTube web view.
     */
    private YouTubeWebView webView;

    /**
     * A dialog which is shown while a video link is resolved.
     */
    private ProgressDialog dialog;

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.youtube);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_browser);

        webView = (YouTubeWebView) findViewById(R.id.webView);
        // The script sets window.socialMonitorClickHook on its first run, so loading it again in
        // the same page adds no second listener. Its listener is registered for the capture phase
        // and climbs from the click target up to the enclosing anchor, so a click on an element
        // inside a watch link is caught before the page's own handlers. Any href containing /watch
        // is passed to onYouTubeVideoClicked.
        webView.setJsLogic(JS_LOGIC);
        webView.initializeWithDefaultSettings();
        webView.setOnVideoClickedListener(new YouTubeWebView.OnVideoClickedListener() {

            @Override
            public void onYouTubeVideoClicked(final String url) {
                // Called on the web view's JavaScript thread; the resolver runs on its own threads.
                showDialog();
                // Both values come from the clicked URL and are captured for the callback, which
                // itself only receives the resolved URL and the title.
                final String baseUrl = BaseUrlBuilder.getBaseUrl(url);
                final String videoId = BaseUrlBuilder.getYoutubeVideoId(url);

                LinkResolverTask task = new LinkResolverTask(new OnLinkResolvedListener() {
                    @Override
                    public void onLinkResolved(final boolean success, final String resolvedUrl,
                                               final String title) {
                        // The callback may arrive off the UI thread, while dismissing dialogs,
                        // showing toasts and starting activities belong on it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeDialog();
                                if (success) {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put(Constants.URI, resolvedUrl);
                                    map.put(Constants.BASE_URL, baseUrl);
                                    map.put(Constants.TITLE, title);
                                    // The map carries the playable URI, the page's base URL and
                                    // the title; the video id travels separately as an extra.
                                    startVideoPlayer(map, videoId);
                                } else {
                                    Toast.makeText(YouTubeActivity.this, R.string.video_cannot_be_played, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                // Hands the resolvers created for the clicked URL to the task; the outcome comes
                // back only through the listener above.
                task.runAsync(ExternalLinkResolverTask.createDefaultLinkResolvers(url));
            }

            @Override
            public void onAbort() {
                // Stops any page load and releases the web view before the screen closes.
                webView.stopLoading();
                webView.release();
                finishActivity();
            }
        });
        // Called last, after the script and the click listener are set, so the first page loaded
        // already has both.
        webView.goToSocialNetwork();
    }

    /**
     * Opens the player for a YouTube video; the player records the view in the watch history
     * under the given video id.
     */
    private void startVideoPlayer(HashMap<String, String> videoInfo, String videoId) {
        Intent intent = VideoIntentUtil.createPlayVideoIntent(getApplicationContext(), videoInfo,
                Constants.VIDEO_FROM_YOUTUBE);
        intent.putExtra(Constants.YOUTUBE_VIDEO_ID, videoId);
        Logger.log(YouTubeActivity.class.getName(), LogLevel.INFO, "Playing YouTube video " + videoId);
        startActivity(intent);
        // Slides left on opening, mirroring the rightward slide used in finishActivity.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }

    /**
     * Shows a loading dialog.
     */
    private void showDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty title and message, indeterminate and not cancelable, so the user cannot
                // dismiss it with back; it stays until closeDialog runs.
                dialog = ProgressDialog.show(YouTubeActivity.this, "", "", true, false);
            }
        });
    }

    /**
     * Closes the loading dialog if it exists.
     */
    private void closeDialog() {
        // The field is null after a close, so a second call, such as the one from onDestroy after
        // a finished resolve, does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history and closes the screen when there is none.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finishActivity();
            }
            // Returning true consumes the key, so the default back handling does not finish the
            // screen without the slide animation.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes current activity with slide out animation.
     */
    private void finishActivity() {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // Closed first so that no dialog outlives the destroyed window.
        closeDialog();
        webView.release();
        super.onDestroy();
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
        boolean isHandled = false;

        // Returns false when there is no history, so the caller closes the screen.
        if (webView.canGoBack()) {
            webView.goBack();
            isHandled = true;
        }
        return isHandled;
    }
}
