/*
 * Facebook variant of SocialNetworkWebView. It loads the mobile site and exposes a JavaScript
 * bridge so page scripts can report video clicks and prefetch start and stop events. Those reports
 * go to an OnVideoClickedListener. The bridge can also resolve a short URL to its redirect target.
 * The listener must be set before page scripts or the back key abort reach it.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class FacebookWebView extends SocialNetworkWebView {

	/**
	 * The name under which JsCallback is visible to page JavaScript.
	 */
	private final static String APP_KEY = "socialprefetcher";
	private final static String FACEBOOK_URL = "https://m.facebook.com";

	private OnVideoClickedListener onVideoClickedListener;

	public FacebookWebView(Context context) {
		super(context);
	}

	public FacebookWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FacebookWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initialize() {
		// JavaScript must be enabled, or the injected scripts cannot run and call the bridge.
		getSettings().setJavaScriptEnabled(true);
		setWebChromeClient(new WebChromeClient());
		addJavascriptInterface(new JsCallback(), APP_KEY);
	}

	@Override
	protected String getSocialNetworkUrl() {
		return FACEBOOK_URL;
	}

	public void setOnVideoClickedListener(OnVideoClickedListener onVideoClickedListener) {
		this.onVideoClickedListener = onVideoClickedListener;
	}

	public static interface OnVideoClickedListener {
		abstract void onInternalHosterVideoClicked(String videoId, String url);

		abstract void onExternalHosterVideoClicked(String externalUrl);

		abstract void onStartPrefetchIntHosterVideo(String videoId, String link);

		abstract void onStartPrefetchExtHosterVideo(String externalUrl);

		abstract void onStopPrefetchIntHosterVideo(String videoId, String link);

		abstract void onStopPrefetchExtHosterVideo(String externalUrl);

		abstract void onAbort();
	};

	@Override
	protected void onAbortLoading() {
		// This is reached from the progress dialog's back key handler, and it dereferences the
		// listener directly.
		onVideoClickedListener.onAbort();
	};

	private class JsCallback {

		@JavascriptInterface
		public void onInternalHosterVideoPlay(String videoId, String url) {
			// The bridge methods are called from page scripts on a thread the WebView owns, not
			// the UI thread, and the listener is called on that same thread.
			if (onVideoClickedListener == null) {
				throw new IllegalArgumentException(getContext().getString(
						R.string.videoclicklistener_not_set));
			} else {
				onVideoClickedListener.onInternalHosterVideoClicked(videoId, url);
			}
		}

		@JavascriptInterface
		public void onExternalHosterVideoPlay(String externalUrl) {
			if (onVideoClickedListener == null) {
				throw new IllegalArgumentException(getContext().getString(
						R.string.videoclicklistener_not_set));
			} else {
				onVideoClickedListener.onExternalHosterVideoClicked(externalUrl);
			}
		}

		@JavascriptInterface
		public void onStartPrefetchIntHosterVideo(String videoId, String link) {
			onVideoClickedListener.onStartPrefetchIntHosterVideo(videoId, link);
		}

		@JavascriptInterface
		public void onStartPrefetchExtHosterVideo(String link) {
			onVideoClickedListener.onStartPrefetchExtHosterVideo(link);
		}

		@JavascriptInterface
		public void onStopPrefetchIntHosterVideo(String videoId, String link) {
			onVideoClickedListener.onStopPrefetchIntHosterVideo(videoId, link);
		}

		@JavascriptInterface
		public void onStopPrefetchExtHosterVideo(String link) {
			onVideoClickedListener.onStopPrefetchExtHosterVideo(link);
		}

		@JavascriptInterface
		public String expandShortUrl(String shortUrl) {
			// If an IOException occurs, the method logs it and returns the empty string. If the
			// response carries no Location header, expandUrl returns null.
			String expandedUrl = "";
			try {
				expandedUrl = expandUrl(shortUrl);
			} catch (IOException e) {
				Logger.log(JsCallback.class.getName(), LogLevel.ERROR, e.toString());
			}
			return expandedUrl;
		}

		private String expandUrl(String shortenedUrl) throws IOException {
			URL url = new URL(shortenedUrl);
			// Proxy.NO_PROXY makes the request go directly, ignoring any system proxy.
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
			// With redirects not followed, a short link that answers 301 with a Location header
			// yields that target URL. Reading the header field is what performs the request.
			httpURLConnection.setInstanceFollowRedirects(false);
			String expandedURL = httpURLConnection.getHeaderField("Location");
			httpURLConnection.disconnect();
			return expandedURL;
		}
	}

}
