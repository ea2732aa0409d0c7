/*
 * Post-login home screen. When the activity is created, it shows the welcome tour on the first
 * start only and adjusts two texts for demo mode. It then builds a Reinitiator over the
 * prefetched-videos table and storage directory and wires each button to its action. The debug,
 * visualization and Facebook buttons open activities, the reinit button wipes prefetched data, and
 * the logout button closes the Facebook session.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.VideoSourceDistributionActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.VisualizationActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.DebugActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.FacebookActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.refurbishing.Reinitiator;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.ConnectivityHelper;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.Storage;

public class PostAuthFragment extends BaseFragment {

    /**
     * Built once per onActivityCreated and used only by the reinit button's click handler.
     */
    private Reinitiator reinitiator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.postauth, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        startTourAtFirstStart();

        modifyTextForUserIfBetaMode();

        // Must run before any reinit click can be handled, since cleanAppDataDbAndSdCard
        // dereferences reinitiator.
        createReinitiator();

        // buttons
        processDebugButton();
        processLineChartVisualizationButton();
        processPieChartVisualizationButton();
        processReinitiatorButton();
        processFacebookButton();
        processLogoutButton();
    }

    private void processLogoutButton() {
        Button logoutButton = (Button) getView().findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the currently active Facebook session and clears its stored token; this
                // handler does not navigate anywhere itself.
                Session.getActiveSession().closeAndClearTokenInformation();
            }
        });
    }

    private void processFacebookButton() {
        Button facebookButton = (Button) getView().findViewById(R.id.facebook_button);
        // Made visible unconditionally, unlike the reinit button, which depends on the demo flag.
        facebookButton.setVisibility(View.VISIBLE);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FacebookActivity.class));
            }
        });
    }

    private void processReinitiatorButton() {
        Button reinitButton = (Button) getView().findViewById(R.id.reinit_button);

        // only show reiniting button in demo mode
        if (Configuration.DEMO_FLAG)
            reinitButton.setVisibility(View.VISIBLE);

        // The listener is attached either way; outside demo mode the button keeps whatever
        // visibility the layout gives it.
        reinitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tables and the directory are both cleared before the toast, so the
                // confirmation appears only after both calls return.
                cleanAppDataDbAndSdCard();
                showToastDirectoryAndDbReinitiated();
            }
        });
    }

    private void processPieChartVisualizationButton() {
        Button distVisualizationButton = (Button) getView().findViewById(R.id.dist_visualization_button);
        distVisualizationButton.setOnClickListener(new View.OnClickListener() {
            // Connectivity is checked at click time, not at setup. When offline, a long toast is
            // shown and no activity starts.
            @Override
            public void onClick(View v) {
                // only starte pie chart visualization when device is online
                if (ConnectivityHelper.isOnline(getActivity().getApplicationContext()))
                    startActivity(new Intent(getActivity(), VideoSourceDistributionActivity.class));
                else
                    Toast.makeText(getActivity(), R.string.no_internet_available, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void processLineChartVisualizationButton() {
        Button visualizationButton = (Button) getView().findViewById(R.id.visualization_button);
        visualizationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), VisualizationActivity.class));
            }
        });
    }

    private void processDebugButton() {
        Button debugButton = (Button) getView().findViewById(R.id.debug);
        debugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), DebugActivity.class);
                startActivity(i);
            }
        });
    }

    private void startTourAtFirstStart() {
        // The first-start flag lives in the app's default shared preferences under the string
        // resource key.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // welcome dialog only shows when it was the first app-start
        if (preferences.getBoolean(getString(R.string.is_first_start), true)) {

            // The key defaults to true when absent, so a fresh install shows the tour. Storing
            // false afterwards with apply() writes it asynchronously, and later starts skip the
            // tour.
            startTourWithWelcome();

            // reset first start boolean in shared preferences
            preferences.edit().putBoolean(getString(R.string.is_first_start), false).apply();
        }
    }

    private void modifyTextForUserIfBetaMode() {
        TextView studyOrBetaText = (TextView) getView().findViewById(R.id.beta_study_prefetch);
        // Only demo mode replaces the study text with the beta string; otherwise the layout's own
        // text stays.
        if (Configuration.DEMO_FLAG) {
            studyOrBetaText.setText(getString(R.string.beta));
        }

        // R.id.debug is the debug button, looked up as a TextView, which works because Button
        // extends TextView. Its label is the prefetching status in demo mode and the Facebook
        // videos text otherwise.
        TextView textViewStatus = (TextView) getView().findViewById(R.id.debug);
        textViewStatus.setText(Configuration.DEMO_FLAG ? R.string.prefetching_status : R.string.facebook_videos);
    }

    private void createReinitiator() {
        // The data source uses the Facebook database connection obtained with the application
        // context rather than the activity.
        PrefetchedVideosDataSource ds = new PrefetchedVideosDataSource(FacebookDbConnection.getInstance(getActivity().getApplicationContext()));
        reinitiator = new Reinitiator(ds, Storage.getPrefetchedVideosDir());
    }

    /**
     * Removes prefetched videos from both places: the static call re-creates the tables, then the
     * instance empties the prefetched-videos directory.
     */
    private void cleanAppDataDbAndSdCard() {
        // remove prefetched videos from db and sdcard
        Reinitiator.reinitTables(FacebookDbConnection.getInstance(getActivity().getApplicationContext()));
        reinitiator.purgePrefetchedVideosDir();
    }

    private void showToastDirectoryAndDbReinitiated() {
        // Short toast that confirms both the directory and the database were reset.
        Toast.makeText(getActivity(), getString(R.string.directory_and_db_reinitiated), Toast.LENGTH_SHORT).show();
    }
}
