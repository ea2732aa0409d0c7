/*
 * Checks that AboutActivity loads the about.html asset. Once that page has finished, the activity
 * fills the deviceid element with the first six characters of the hashed device id, but only when
 * the installation_time preference lies at least seven days back. openAboutInstalledDaysAgo writes
 * the install time, starts the activity, checks the first load and fires onPageFinished by hand.
 * It returns the WebView shadow, so each test reads what was loaded last.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Phone;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AboutActivityTest {

    /** A week after installation the about page shows the first six digits of the device id. */
    @Test
    public void showsDeviceIdFromSevenDaysAfterInstall() throws Exception {
        ShadowWebView page = openAboutInstalledDaysAgo(7);
        // Only the first six characters of the hashed id are expected on the page.
        String id = Phone.getHashedDeviceId(RuntimeEnvironment.getApplication()).substring(0, 6);
        // The injected script becomes the last loaded URL, so a javascript: URL here means the
        // page was changed after it loaded.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(page.getLastLoadedUrl().contains("getElementById(\"deviceid\").innerHTML = \"ID: " + id + "\""));
        // The asset must contain the element the script writes into.
        try (InputStream about = RuntimeEnvironment.getApplication().getAssets().open("about.html")) {
            assertTrue(new String(about.readAllBytes(), StandardCharsets.UTF_8).contains("id=\"deviceid\""));
        }
    }

    /** Before then the page stays as it is. */
    @Test
    public void hidesDeviceIdDuringFirstWeek() {
        ShadowWebView page = openAboutInstalledDaysAgo(6);
        // After six days the asset is still the last loaded URL after onPageFinished, so no script
        // was injected.
        assertEquals("file:///android_asset/about.html", page.getLastLoadedUrl());
    }

    private static ShadowWebView openAboutInstalledDaysAgo(int days) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // One minute is added on top of whole days: 7 gives 7 days 1 minute, just past a week, and
        // 6 gives 6 days 1 minute, still under a week.
        long installed = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - TimeUnit.MINUTES.toMillis(1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(app.getString(R.string.installation_time), installed).commit();
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("About", activity.getTitle().toString());
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(webView);
        assertEquals("file:///android_asset/about.html", page.getLastLoadedUrl());
        // The page has loaded.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        return page;
    }
}
