/*
 * Base for screens that show one stored table. Subclasses set their layout in onCreate and
 * implement getTableName, loadEntries and displayTable. onPostCreate runs after onCreate, sets the
 * subtitle and starts an AsyncTask that calls loadEntries in the background and then calls
 * displayTable with its result on the UI thread.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube;

import android.os.AsyncTask;
import android.os.Bundle;

import de.tudarmstadt.ps.mobilesocialprefetcher.activities.BaseActivity;

import java.util.List;

/**
 * Screen that shows the entries of one table. The entries are loaded off the UI thread once the
 * subclass has set its content view in onCreate, then handed to displayTable.
 *
 * @param <T> the type of one table entry
 */
public abstract class TableViewActivity<T> extends BaseActivity {

    /**
     * The name of the shown table, displayed as the action bar subtitle.
     */
    protected abstract String getTableName();

    /**
     * Reads the entries; runs on a background thread.
     */
    protected abstract List<T> loadEntries();

    /**
     * Shows the loaded entries; runs on the UI thread.
     */
    protected abstract void displayTable(List<T> entries);

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setSubtitle(getTableName());
        // Each call starts a new load, so a recreated screen reads its table again from the
        // database.
        loadTable();
    }

    private void loadTable() {
        new AsyncTask<Void, Void, List<T>>() {
            @Override
            protected List<T> doInBackground(Void... params) {
                return loadEntries();
            }

            @Override
            protected void onPostExecute(List<T> entries) {
                displayTable(entries);
            }
        }.execute();
    }
}
