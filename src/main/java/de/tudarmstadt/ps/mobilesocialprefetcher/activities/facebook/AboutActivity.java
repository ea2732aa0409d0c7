/*
 * Loads the about page from an asset location into a JavaScript-enabled web view. Once a week has
 * passed since the stored installation time, it writes "ID: " plus the first six characters of the
 * hashed device id into the page's "deviceid" element after the page finishes loading. The
 * decision is made once in onCreate and handed to the web view client through final locals.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.BaseActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Phone;

import java.util.Calendar;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends BaseActivity {


    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.about);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // substring(0, 6) throws if the hashed id is shorter than six characters.
        String myId = Phone.getHashedDeviceId(getApplicationContext()).substring(0, 6);
        boolean insertId = false;

        // Read the installation time
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Calendar tmpDate = Calendar.getInstance();
        // A missing installation time reads as 0, so tmpDate stays at the current time and the
        // check below treats the week as already passed.
        long millis = sp.getLong(getString(R.string.installation_time), 0L);
        if (millis > 0) {
            tmpDate.setTimeInMillis(millis);
            // Example: installed on day 1, so tmpDate becomes day 8 and the id appears from day 8
            // on.
            tmpDate.add(Calendar.DAY_OF_YEAR, 7);
        }

        // show my id in about page once a week has passed since installation
        if (tmpDate.compareTo(Calendar.getInstance()) < 1) {
            insertId = true;
        }


        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        // Final copies let the anonymous client capture the values.
        final boolean showIdInPage = insertId;
        final String hashedDeviceId = myId;

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (showIdInPage) {
                    // Runs after every finished page load, as a javascript: URL that defines and
                    // calls insertId.
                    webView.loadUrl("javascript:function insertId(){document.getElementById(\"deviceid\").innerHTML = \"ID: " + hashedDeviceId + "\"} insertId();");
                }
            }
        });
        webView.loadUrl(getString(R.string.about_asset_file_location));
    }

}
