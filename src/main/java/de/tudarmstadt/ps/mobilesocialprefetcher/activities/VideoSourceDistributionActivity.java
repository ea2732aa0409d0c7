/*
 * Shows a chart built by SocialAggregator from the Facebook database. An AsyncTask does the
 * aggregation in the background behind a progress dialog that cannot be cancelled. The result then
 * goes either to a visualization web view or, if it is empty, to a dialog that closes the
 * activity.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.Session;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook.webview.VisualizationWebView;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.SessionRetriever;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.aggregator.SocialAggregator;

import org.json.JSONObject;

public class VideoSourceDistributionActivity extends BaseActivity {

    private VisualizationWebView webView;
    private ProgressDialog dialog;
    /**
     * Kept so onDestroy can cancel the running aggregation.
     */
    private AsyncTask<Void, Void, JSONObject> task;

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.distribution_source);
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
                // Runs off the UI thread; the active session is fetched here and given to the
                // aggregator together with the Facebook database singleton.
                Session session = new SessionRetriever().getActiveSession(getApplicationContext());
                return new SocialAggregator(FacebookDbConnection.getInstance(getApplicationContext()), session).createPieChartData();
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                dismissDialog();

                // An empty JSON object means there is nothing to chart, so the user gets a dialog
                // whose OK button closes the activity.
                if (jsonObject.length() == 0) {
                    showNoDataAvailableToDisplayDialog();
                } else {
                    showVisualization(jsonObject);
                }
            }
        }.execute();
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
        // Neither the back key nor an outside touch dismisses it, so only the end of the task or
        // onDestroy removes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void dismissDialog() {
        // Checks isShowing and clears the field, so the calls from onPostExecute and onDestroy can
        // both run without dismissing twice.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showVisualization(JSONObject jsonObject) {
        // The data is handed over first, then the view renders it.
        webView.setVisualizationData(jsonObject);
        webView.showVisualization();
    }

    private void showNoDataAvailableToDisplayDialog() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sorry)
                .setMessage(R.string.no_data_visualize)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
        dialog.show();
    }
}
