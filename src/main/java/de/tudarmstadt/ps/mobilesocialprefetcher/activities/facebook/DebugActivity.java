/*
 * Lists the prefetched Facebook videos in a table. loadEntries reads them from the video data
 * source, reverses their order and renumbers their ids from 1. displayTable then replaces the
 * scroll view's content with a table built by FacebookTableFactory. The layout from onCreate must
 * already be set, because showTable looks up R.id.scrollView in it.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.facebook;

import android.os.Bundle;
import android.widget.ScrollView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube.TableViewActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.FacebookDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.facebook.PrefetchedVideosDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.Configuration;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.FacebookTableFactory;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.facebook.FacebookTable;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DebugActivity extends TableViewActivity<Video> {

    @Override
    protected String getTableName() {
        return getString(R.string.facebook_videos);
    }

    @Override
    protected List<Video> loadEntries() {
        // The database is opened only for this read and closed before the list is processed.
        PrefetchedVideosDataSource videoDs = new PrefetchedVideosDataSource(FacebookDbConnection.getInstance(this));
        videoDs.openDatabase();
        LinkedList<Video> vList = videoDs.getVideos();
        videoDs.closeDatabase();
        // Shows the videos in the opposite order to the one getVideos returns.
        Collections.reverse(vList);

        // Overwrites each video's id with its display position: three videos become 1, 2 and 3 in
        // reversed order.
        int id = 1;
        for (Video video : vList) {
            video.setId(id);
            id++;
        }
        return vList;
    }

    @Override
    protected void displayTable(List<Video> videos) {
        showTable(videos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug);
    }

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.prefetched_videos);
    }

    private void showTable(List<Video> vList) {
        // Configuration.DEMO_FLAG picks which table variant the factory builds.
        FacebookTable table = FacebookTableFactory.createInstance(getApplicationContext(), Configuration.DEMO_FLAG);
        table.addRecords(vList);

        ScrollView layMain = (ScrollView) findViewById(R.id.scrollView);
        // A ScrollView may hold only one direct child, so the old table must be removed before a
        // repeated display adds a new one.
        layMain.removeAllViews();
        layMain.addView(table);
    }
}
