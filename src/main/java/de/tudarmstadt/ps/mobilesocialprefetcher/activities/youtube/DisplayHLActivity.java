/*
 * Lists the watch history stored in the YouTube database as a table. TableViewActivity drives the
 * flow: after onCreate sets the layout, it runs loadEntries on a background thread, which opens
 * the data source, reads the list and closes it again. It then hands that list to displayTable on
 * the UI thread, which builds a WatchHistoryTable and puts it into the scroll view.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube;

import android.os.Bundle;
import android.widget.ScrollView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchHistoryDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchHistoryObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube.WatchHistoryTable;

import java.util.List;

/**
 * Shows the stored YouTube watch history, latest view first.
 */
public class DisplayHLActivity extends TableViewActivity<WatchHistoryObject> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.scrollView, which displayTable looks up once loading has
        // finished.
        setContentView(R.layout.youtube_table);
    }

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.youtube);
    }

    @Override
    protected String getTableName() {
        return getString(R.string.youtube_watch_history);
    }

    @Override
    protected List<WatchHistoryObject> loadEntries() {
        // A fresh data source is made for each load, and the database is open only for this single
        // read.
        WatchHistoryDataSource dataSource = new WatchHistoryDataSource(YouTubeDbConnection.getInstance(this));
        dataSource.openDatabase();
        List<WatchHistoryObject> entries = dataSource.getWatchHistoryList();
        dataSource.closeDatabase();
        return entries;
    }

    @Override
    protected void displayTable(List<WatchHistoryObject> entries) {
        WatchHistoryTable table = new WatchHistoryTable(getApplicationContext());
        table.addRecords(entries);

        ScrollView layMain = (ScrollView) findViewById(R.id.scrollView);
        // A ScrollView holds only one child, so an earlier table goes first.
        layMain.removeAllViews();
        layMain.addView(table);
    }
}
