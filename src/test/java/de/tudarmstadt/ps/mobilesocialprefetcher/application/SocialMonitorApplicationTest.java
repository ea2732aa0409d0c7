/*
 * Checks what SocialMonitorApplication does when it starts under Robolectric, which creates the
 * configured application before each test. The first test therefore inspects the results of that
 * start without calling onCreate itself. The second test seeds the stored install time and then
 * runs onCreate a second time, to show that the value is written only when it is absent.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.PrefetchingService;

@RunWith(RobolectricTestRunner.class)
public class SocialMonitorApplicationTest {

    @Rule
    public final TestRule databases = DataLayerTestSupport.freshDatabases();

    /** App start stores the install time, creates both databases and starts the prefetching service. */
    @Test
    public void startStoresInstallTimeCreatesDatabasesAndStartsService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SocialMonitorApplication);
        long installed = PreferenceManager.getDefaultSharedPreferences(app).getLong(app.getString(R.string.installation_time), 0);
        // The stored time must lie within one minute of now, so the 0 default returned for a key
        // that was never written would not pass.
        assertTrue(Math.abs(System.currentTimeMillis() - installed) < 60000);
        assertTrue(app.getDatabasePath("social_prefetcher.db").exists());
        assertTrue(app.getDatabasePath("youtubemonitor").exists());
        // getNextStartedService returns the earliest service intent the app started and not yet
        // taken, so PrefetchingService must be the first service the start launched.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PrefetchingService.class.getName(), service.getComponent().getClassName());
    }

    /** Later starts keep the time of the first one. */
    @Test
    public void laterStartKeepsInstallTime() {
        Application app = RuntimeEnvironment.getApplication();
        String key = app.getString(R.string.installation_time);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(key, 1234L).commit();
        // 1234 lies far from the current time, so if onCreate overwrote the key, the value read
        // back would differ.
        app.onCreate();
        assertEquals(1234L, PreferenceManager.getDefaultSharedPreferences(app).getLong(key, 0));
    }
}
