/*
 * Draws a chart by loading a page from the assets that fetches its data back through a JavaScript
 * interface. Every constructor enables JavaScript and registers the interface, so any way of
 * creating the view works. Callers set the data first and then load the page.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Web view that draws a chart of the given data with the chart page from the assets. The page
 * reads the data through the JavaScript interface: {"records": [[name, count], ...]} gives a pie
 * chart, {"x": [...], "collected": [...], "watched": [...]} a line chart.
 */
public class VisualizationWebView extends WebView {

	/**
	 * The page reaches JsCallback through a global JavaScript object of this name.
	 */
	private static final String APP_KEY = "visualization";
	private static final String CHART_PAGE = "file:///android_asset/visualization.html";

	/**
	 * Starts as an empty object, so a page that loads before any data is set gets "{}".
	 */
	private JSONObject visualizationData = new JSONObject();

	public VisualizationWebView(Context context) {
		super(context);
		initialize();
	}

	public VisualizationWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public VisualizationWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void initialize() {
		getSettings().setJavaScriptEnabled(true);
		// Registered before any page loads, so the chart page always finds the object.
		addJavascriptInterface(new JsCallback(), APP_KEY);
	}

	public void setVisualizationData(JSONObject visualizationData) {
		this.visualizationData = visualizationData;
	}

	/**
	 * Loads the chart page, which draws the data set before.
	 */
	public void showVisualization() {
		loadUrl(CHART_PAGE);
	}

	private class JsCallback {

		@JavascriptInterface
		public String getData() {
			// The WebView calls interface methods on its own background thread, not the UI thread.
			return visualizationData.toString();
		}
	}
}
