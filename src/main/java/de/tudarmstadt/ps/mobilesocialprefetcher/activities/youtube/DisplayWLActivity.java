/*
 * Lists the stored watch-later checks as a table. TableViewActivity calls loadEntries off the UI
 * thread, where the watch-later data source is opened for one read and closed again. It then calls
 * displayTable on the UI thread, which fills a WatchLaterTable and shows it as the scroll view's
 * sole child.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube;

import android.os.Bundle;
import android.widget.ScrollView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.WatchLaterDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchLaterObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube.WatchLaterTable;

import java.util.List;

/**
 * Shows the stored checks of the YouTube watch-later list.
 */
public class DisplayWLActivity extends TableViewActivity<WatchLaterObject> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Provides R.id.scrollView; without it, displayTable would fail on the missing view once
        // loading completes.
        setContentView(R.layout.youtube_table);
    }

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.youtube);
    }

    @Override
    protected String getTableName() {
        return getString(R.string.youtube_watch_later);
    }

    @Override
    protected List<WatchLaterObject> loadEntries() {
        WatchLaterDataSource dataSource = new WatchLaterDataSource(YouTubeDbConnection.getInstance(this));
        dataSource.openDatabase();
        List<WatchLaterObject> entries = dataSource.getWatchLaterList();
        dataSource.closeDatabase();
        return entries;
    }

    @Override
    protected void displayTable(List<WatchLaterObject> entries) {
        WatchLaterTable table = new WatchLaterTable(getApplicationContext());
        // A new table view is built each time a load finishes and then swapped in below.
        table.addRecords(entries);

        ScrollView layMain = (ScrollView) findViewById(R.id.scrollView);
        // A ScrollView holds only one child, so an earlier table goes first.
        layMain.removeAllViews();
        layMain.addView(table);
    }
}
