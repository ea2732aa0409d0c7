/*
 * Covers the terms-of-service gate: launcher resolution, showing tos.html, Accept storing a
 * preference and forwarding to MainActivity, and the skip path when the preference is already set.
 * The rule gives each test fresh databases. The skip test writes the preference itself before
 * creating the activity.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tudarmstadt.ps.mobilesocialprefetcher.DataLayerTestSupport;
import de.tudarmstadt.ps.mobilesocialprefetcher.R;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TosActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestRule databases = DataLayerTestSupport.freshDatabases();

    /** The launcher shows the terms; Accept stores that and leads to MainActivity, passing on a survey request. */
    @Test
    public void launcherShowsTermsAndAcceptLeadsToMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The manifest's first launcher match must be TosActivity, so every launch passes the
        // gate.
        assertEquals(TosActivity.class.getName(), found.get(0).activityInfo.name);

        // The show-dialog extra is set so the test can check that Accept forwards it.
        Intent start = new Intent(app, TosActivity.class).putExtra(app.getString(R.string.key_intent_show_dialog), true);
        TosActivity activity = Robolectric.buildActivity(TosActivity.class, start).setup().get();
        WebView terms = (WebView) activity.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/tos.html", shadowOf(terms).getLastLoadedUrl());

        activity.findViewById(R.id.tos_accept_button2).performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.tos_accepted), false));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity must be started with CLEAR_TOP, carry the forwarded extra, and this screen
        // must finish.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.getBooleanExtra(app.getString(R.string.key_intent_show_dialog), false));
        assertTrue(activity.isFinishing());
    }

    /** Once accepted, later starts go straight to MainActivity without showing the terms. */
    @Test
    public void acceptedTermsSkipStraightToMain() {
        // commit writes synchronously, so onCreate already sees the accepted terms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.tos_accepted), true).commit();
        // Only create() runs. The activity finishes inside onCreate without setting the terms
        // layout, so the web view is absent.
        TosActivity activity = Robolectric.buildActivity(TosActivity.class).create().get();
        assertNull(activity.findViewById(R.id.web_view));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // No extra was passed in, so none may appear on the forwarded intent.
        assertTrue(!main.hasExtra(app.getString(R.string.key_intent_show_dialog)));
        assertTrue(activity.isFinishing());
    }
}
