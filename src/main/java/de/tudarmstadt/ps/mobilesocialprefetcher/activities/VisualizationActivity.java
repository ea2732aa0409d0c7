/*
 * Shows a chart of collected and watched videos for the last seven days. onCreate starts an
 * AsyncTask that builds the chart data from the Facebook database off the UI thread, behind a
 * progress dialog that cannot be cancelled. When the task finishes, the dialog closes and the web
 * view gets the data and loads the chart page. onDestroy cancels the task and closes the dialog,
 * so a closed screen never receives the result.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.webview.VisualizationWebView;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.aggregator.SocialAggregator;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Shows a line chart of the videos collected from the news feed and the videos watched per day.
 */
public class VisualizationActivity extends BaseActivity {

    /** The number of days shown, ending with today. */
    private static final int DAYS = 7;

    private VisualizationWebView webView;
    private ProgressDialog dialog;
    /**
     * Kept so onDestroy can cancel the task.
     */
    private AsyncTask<Void, Void, JSONObject> task;

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.videos_per_day);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visualization);

        webView = (VisualizationWebView) findViewById(R.id.webView);
        loadAndShowStatistics();
    }

    private void loadAndShowStatistics() {

        task = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                // Runs on a background thread, so the database work does not block the UI.
                return new SocialAggregator(FacebookDbConnection.getInstance(getApplicationContext()))
                        .createLineChartData(getLastDays());
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                dismissDialog();
                // The data must be set before showVisualization loads the page, because the page
                // asks for it only once it has loaded.
                webView.setVisualizationData(jsonObject);
                webView.showVisualization();
            }
        }.execute();
    }

    /**
     * The data sources count per day and expect each day as its midnight UTC in milliseconds.
     *
     * @return the last {@link #DAYS} days, oldest first
     */
    private static long[] getLastDays() {
        // UTC has no daylight saving, so the daily step below is always exactly 86,400,000 ms.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Going back DAYS - 1 = 6 days from today's midnight makes the last entry today: with
        // today's midnight at T the array runs from T - 6 days to T.
        day.add(Calendar.DAY_OF_YEAR, -(DAYS - 1));

        long[] days = new long[DAYS];
        for (int i = 0; i < DAYS; i++) {
            days[i] = day.getTimeInMillis();
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return days;
    }

    @Override
    protected void onDestroy() {
        // A closed or rotated activity drops its dialog, and the result of a running task is not
        // delivered to it.
        task.cancel(false);
        dismissDialog();
        super.onDestroy();
    }

    private void showProgressDialog() {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.aggregating_data));
        // Neither the back key nor a touch outside can close it; only the task's end or onDestroy
        // does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void dismissDialog() {
        // The null check covers onDestroy running before the task showed the dialog or after it
        // closed it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Cleared so a second call does nothing.
            dialog = null;
        }
    }
}
