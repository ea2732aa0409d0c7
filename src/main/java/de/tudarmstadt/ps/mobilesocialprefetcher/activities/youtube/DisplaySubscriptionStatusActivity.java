/*
 * Lists the recorded subscription status changes as a table. TableViewActivity runs loadEntries on
 * a background thread, which walks the raw cursor from the subscription status data source, maps
 * each row to a UserSubscriptionsObject, then closes the cursor and the database. displayTable
 * then shows the entries in a SubscriptionStatusTable inside the scroll view.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ScrollView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.SubscriptionsStatusDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserSubscriptionsObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube.SubscriptionStatusTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stored status changes of the user's YouTube subscriptions. Only reachable in demo mode.
 */
public class DisplaySubscriptionStatusActivity extends TableViewActivity<UserSubscriptionsObject> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_table);
    }

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.youtube);
    }

    @Override
    protected String getTableName() {
        return getString(R.string.youtube_subscription_status);
    }

    @Override
    protected List<UserSubscriptionsObject> loadEntries() {
        // An empty result gives an empty list, so displayTable receives a list even when nothing
        // is stored.
        List<UserSubscriptionsObject> entries = new ArrayList<UserSubscriptionsObject>();
        SubscriptionsStatusDataSource dataSource = new SubscriptionsStatusDataSource(YouTubeDbConnection.getInstance(this));
        dataSource.openDatabase();
        // Columns: subscriptionid, subscriptionstatus, timestamp
        Cursor cursor = dataSource.getSubStatusList();
        // Each moveToNext advances one row and returns false after the last one, which ends the
        // loop; two rows give two entries.
        while (cursor.moveToNext()) {
            UserSubscriptionsObject entry = new UserSubscriptionsObject();
            entry.setSubscription_id(cursor.getString(0));
            entry.setSubscription_status(cursor.getString(1));
            // The timestamp is read as a long from the third column; every other field of the
            // entry stays at its default.
            entry.setTimestamp(cursor.getLong(2));
            entries.add(entry);
        }
        // Closed before closeDatabase, since the cursor depends on the database still being open.
        cursor.close();
        dataSource.closeDatabase();
        return entries;
    }

    @Override
    protected void displayTable(List<UserSubscriptionsObject> entries) {
        SubscriptionStatusTable table = new SubscriptionStatusTable(getApplicationContext());
        table.addRecords(entries);

        ScrollView layMain = (ScrollView) findViewById(R.id.scrollView);
        // A ScrollView holds only one child, so an earlier table goes first.
        layMain.removeAllViews();
        layMain.addView(table);
    }
}
