/*
 * Lists the stored subscription videos in a table. Loading and display follow TableViewActivity:
 * loadEntries runs on a background thread and opens the subscriptions data source for a single
 * read, closing it afterwards. displayTable, run on the UI thread, fills a SubscriptionsTable with
 * the result and places it as the only child of the scroll view.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube;

import android.os.Bundle;
import android.widget.ScrollView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.SubscriptionsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserSubscriptionsObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube.SubscriptionsTable;

import java.util.List;

/**
 * Shows the videos stored from the user's YouTube subscriptions, latest published first.
 */
public class DisplaySubscriptionActivity extends TableViewActivity<UserSubscriptionsObject> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_table);
    }

    @Override
    protected String defineActionBarTitle() {
        // The same title as the other YouTube screens; the table name appears as the subtitle
        // instead.
        return getString(R.string.youtube);
    }

    @Override
    protected String getTableName() {
        return getString(R.string.youtube_subscriptions);
    }

    @Override
    protected List<UserSubscriptionsObject> loadEntries() {
        SubscriptionsDataSource dataSource = new SubscriptionsDataSource(YouTubeDbConnection.getInstance(this));
        dataSource.openDatabase();
        // No sorting happens here, so the order shown is whatever order the data source returns.
        List<UserSubscriptionsObject> entries = dataSource.getSubscriptionsList();
        dataSource.closeDatabase();
        return entries;
    }

    @Override
    protected void displayTable(List<UserSubscriptionsObject> entries) {
        SubscriptionsTable table = new SubscriptionsTable(getApplicationContext());
        table.addRecords(entries);

        ScrollView layMain = (ScrollView) findViewById(R.id.scrollView);
        // A ScrollView holds only one child, so an earlier table goes first.
        layMain.removeAllViews();
        layMain.addView(table);
    }
}
