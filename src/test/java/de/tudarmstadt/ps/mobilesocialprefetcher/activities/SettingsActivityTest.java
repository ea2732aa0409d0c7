/*
 * Checks that SettingsActivity, run with a plain Application, stores the disabled-notifications
 * flag when its first preference row is tapped.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsActivityTest {

    /** Tapping the switch turns notifications off in the preferences NotificationReceiver reads. */
    @Test
    public void switchStoresNotificationsDisabled() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("Settings", activity.getTitle().toString());
        String key = activity.getString(R.string.settings_notification_disabled_key);
        // The flag reads false by default, so a true value afterwards can only come from the
        // click.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, false));

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The list is measured and laid out so the adapter can build row 0, the switch, which
        // performItemClick receives as its view.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, false));
    }
}
