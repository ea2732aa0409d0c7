/*
 * Hosts the preference screen described in R.xml.settings under the shared action bar title. The
 * fragment is added only on a fresh start.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;

/**
 * Preference screen; the values go to the default shared preferences, where the service reads
 * them (e.g. NotificationReceiver the switch that turns notifications off).
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on a fresh start; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            // PreferenceFragment is a platform fragment, so it goes through getFragmentManager
            // rather than the support manager; it replaces android.R.id.content, the activity's
            // root view.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences are read from R.xml.settings.
            addPreferencesFromResource(R.xml.settings);
        }
    }
}
