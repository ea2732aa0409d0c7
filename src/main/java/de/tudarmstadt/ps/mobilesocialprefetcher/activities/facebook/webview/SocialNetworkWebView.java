/*
 * Base WebView that lazily wires a WebViewClient, subclass initialization and a blocking progress
 * dialog before loading a network's start URL. onPageStarted shows the dialog and onPageFinished
 * hides it, both posted to the main thread. onPageFinished first runs the optional jsLogic URL.
 * Pressing back on the dialog closes it and calls the subclass's onAbortLoading. release()
 * detaches the client and resets the initialized flag, so the next goToSocialNetwork() wires
 * everything again.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.webview;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;

/**
 * Base web view for various social networks.
 */
public abstract class SocialNetworkWebView extends WebView {

	/** If true then webview was initialized. */
	private boolean isInitialized = false;
	/** URL (e.g. javascript:) loaded after each page has finished, unless empty. */
	private String jsLogic = "";
	/**
	 * Shows a progress dialog to hide the side effects of loading the social
	 * network.
	 */
	private ProgressDialog progressDialog;

	/** Initialization is necessary before its effective usage. */
	public SocialNetworkWebView(Context context) {
		super(context);
	}

	public SocialNetworkWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SocialNetworkWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns null whenever no dialog is currently kept, because dismissDialog always clears the
	 * field.
	 */
	public Dialog getProgressDialog() {
		return progressDialog;
	}

	public String getJsLogic() {
		return jsLogic;
	}

	public void setJsLogic(String jsLogic) {
		this.jsLogic = jsLogic;
	}

	/**
	 * Frees resources that could cause memory leaks in the activity if it is
	 * destroyed.
	 */
	public void release() {
		// Removing the client stops later page callbacks from touching the dialog. Resetting the
		// flag forces goToSocialNetwork to re-initialize.
		setWebViewClient(null);
		dismissDialog();
		isInitialized = false;
	}

	/**
	 * Initialize the social network view.
	 * It uses the specialized abstract method to prepare functions and options, as well as
	 * setting up special modifications for the social network.
	 * <p>Example: Javascript capabilities.
	 * @see #initialize()
	 */
	public void initializeWithDefaultSettings() {
		// Set up a web view client that takes advantage of callback the after a page load has finished.
		setWebViewClient(new WebViewClient() {

			// Page callbacks post their dialog work through this main-looper handler, so the
			// dialog is always shown and dismissed on the UI thread.
			private Handler handler = new Handler(Looper.getMainLooper());

			/**
			 * Shows the dialog above the social network on the UI thread; it only
			 * appears while the view is shown and the activity is still active.
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				handler.post(new Runnable() {

					@Override
					public void run() {
						showDialog();
					}
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// Hand playlists and non-web URLs to an external app.
				return showIntentIfUrlIsNotALink(view, url);
			}

			private boolean showIntentIfUrlIsNotALink(WebView view, final String url) {
				String lUrl = url.toLowerCase();
				boolean shouldOverrideUrlLoading;
				if(lUrl.contains(".m3u") || !(lUrl.startsWith("http") || lUrl.startsWith("https") || lUrl.startsWith("file"))) {
					try {
						 Uri uri = Uri.parse(url);
						 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						 getContext().startActivity(intent);

                    } catch(Exception e) {
                        // A failed start, for example when no activity can handle the URI, is only
                        // logged. The URL is still reported as handled.
                        Logger.log(FacebookWebView.class.getName(), LogLevel.ERROR, e.toString());
                    }
					// stop webview loading
					shouldOverrideUrlLoading = true;
				}  else {
					// The default WebViewClient returns false, which lets the WebView load the URL
					// itself.
					shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(view, url);
				}
				return shouldOverrideUrlLoading;
			}

			/**
			 * Hide the dialog above the social network only when the activity is still active.
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (isActivityAlive()) {
					// jsLogic is loaded after every finished page, not just the first one.
					if(!jsLogic.equals("")) {
						loadUrl(jsLogic);
					}
					handler.post(new Runnable() {

						@Override
						public void run() {
							dismissDialog();
						}
					});
				}
			}
		});
		initialize();
		isInitialized = true;
	}

	private boolean isActivityAlive() {
		// The context is cast to Activity, so this view must be created with an Activity context
		// or a ClassCastException follows.
		return !((Activity) getContext()).isFinishing();
	}

	private void dismissDialog() {
		boolean isActivityAlive = isActivityAlive();
		if (progressDialog != null && isActivityAlive && progressDialog.getWindow() != null
				&& progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The reference is cleared even when the dialog could not be dismissed, for example after
		// the activity began finishing.
		progressDialog = null;
	}

	/**
	 * Show a blocking dialog until the social network load is finished
	 * completely or was aborted.
	 * <p>
	 * Dialog can be aborted by user interaction to hide this delay.
	 */
	private void showDialog() {
		boolean isShown = isShown();
		// Show a progress dialog only if the corresponding view is shown on display, and if the activity is alive.
		if (isShown && isActivityAlive()) {
			try {
				// A new dialog is created only if none is showing, so repeated page starts during
				// redirects do not stack dialogs.
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = new ProgressDialog(this.getContext());
					progressDialog.setMessage(this.getContext().getString(R.string.please_wait));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
							boolean handled = false;
							// Handle back button press
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dismissDialog();
								onAbortLoading();
								handled = true;
							}
							return handled;
						}
					});
					progressDialog.show();
				}
			} catch (Exception e) {
				Logger.log(FacebookWebView.class.getName(), LogLevel.ERROR, e.toString());
			}
		}
	}

	/**
	 * This abstract method defines what needs to be done in order to initiate the social network
	 * e.g. wire the JavaScript interface ({@link WebView#addJavascriptInterface(Object, String)}).
	 * @see SocialNetworkWebView
	 */
	protected abstract void initialize();

	/**
	 * This abstract method has to return the starting url of the corresponding social network.
	 * @return the starting url
	 */
	protected abstract String getSocialNetworkUrl();

	/**
	 * This abstract method will been called when the load action has been aborted from the mobile
	 * client user. It should be used to implement the appropriate decisions.
	 */
	protected abstract void onAbortLoading();

	/**
	 * Load the starting url of the social network. Calls initialize if necessary.
	 */
	public void goToSocialNetwork() {
		// Initialization is lazy. The first call, or the first call after release(), wires the
		// client and calls initialize().
		if (!isInitialized) {
			initializeWithDefaultSettings();
		}
		loadUrl(getSocialNetworkUrl());
	}

	@Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
            // On touch down, the scroll callback is invoked with the current position as both the
            // old and new values, so code hooked on onScrollChanged learns of a touch before any
            // scrolling happens.
            this.onScrollChanged(this.getScrollX(),this.getScrollY(),this.getScrollX(),this.getScrollY());
        }
        return super.onTouchEvent(motionEvent);
    }
}
