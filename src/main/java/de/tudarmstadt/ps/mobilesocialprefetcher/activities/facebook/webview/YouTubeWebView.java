/*
 * YouTube variant of SocialNetworkWebView. It loads the mobile YouTube site with JavaScript
 * enabled and exposes a bridge through which page scripts report a clicked video URL. The click
 * and any back key abort go to an OnVideoClickedListener, which the caller must set before either
 * can happen.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

/**
 * Extension of SocialNetworkWebView.
 * @see SocialNetworkWebView
 */
public class YouTubeWebView extends SocialNetworkWebView {

	/**
	 * The name under which JsCallback is visible to page scripts.
	 */
	private static final String APP_KEY = "socialMonitor";
	private static final String YOUTUBE_URL = "https://m.youtube.com";

    /** Receives clicked videos and aborted page loads. */
	private OnVideoClickedListener onVideoClickedListener;

	public YouTubeWebView(Context context) {
		super(context);
	}

	public YouTubeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YouTubeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnVideoClickedListener(OnVideoClickedListener onVideoClickedListener) {
		this.onVideoClickedListener = onVideoClickedListener;
	}

	/**
	 * JS-Interface for YouTube implementation.
	 */
	private class JsCallback {

        /**
         * Page JavaScript calls this on a WebView-owned thread. With no listener set, it throws
         * IllegalArgumentException.
         */
        @JavascriptInterface
		public void onYouTubeVideoClicked(String url) {
			if (onVideoClickedListener == null) {
				throw new IllegalArgumentException(getContext().getString(R.string.videoclicklistener_not_set));
			} else {
				onVideoClickedListener.onYouTubeVideoClicked(url);
			}
		}
	}

	public static interface OnVideoClickedListener {
		void onYouTubeVideoClicked(String url);
		void onAbort();
	}

	@Override
	protected String getSocialNetworkUrl() {
		return YOUTUBE_URL;
	}

	@Override
	protected void initialize() {
		// Unlike the Facebook view, no WebChromeClient is installed here.
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new JsCallback(), APP_KEY);
	}

	@Override
	protected void onAbortLoading() {
		// The listener is dereferenced without a null check, so it must be set before the user can
		// cancel loading with the back key.
		onVideoClickedListener.onAbort();
	}

}
