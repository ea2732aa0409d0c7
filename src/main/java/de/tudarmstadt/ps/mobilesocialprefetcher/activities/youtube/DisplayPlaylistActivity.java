/*
 * Lists the stored playlist videos in a table. The base TableViewActivity sets the subtitle from
 * getTableName, runs loadEntries off the UI thread and passes its result to displayTable.
 * loadEntries opens the playlists data source only for the one read, and displayTable turns the
 * entries into a PlaylistsTable shown inside the layout's scroll view.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube;

import android.os.Bundle;
import android.widget.ScrollView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.PlaylistsDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserPlaylistsObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube.PlaylistsTable;

import java.util.List;

/**
 * Shows the videos stored from the user's YouTube playlists, latest added first.
 */
public class DisplayPlaylistActivity extends TableViewActivity<UserPlaylistsObject> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so the scroll view exists before the base class starts loading in onPostCreate.
        setContentView(R.layout.youtube_table);
    }

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.youtube);
    }

    @Override
    protected String getTableName() {
        return getString(R.string.youtube_playlists);
    }

    @Override
    protected List<UserPlaylistsObject> loadEntries() {
        PlaylistsDataSource dataSource = new PlaylistsDataSource(YouTubeDbConnection.getInstance(this));
        dataSource.openDatabase();
        List<UserPlaylistsObject> entries = dataSource.getUserPlaylistList();
        dataSource.closeDatabase();
        return entries;
    }

    @Override
    protected void displayTable(List<UserPlaylistsObject> entries) {
        // Built on the UI thread, because the base class calls this method from onPostExecute.
        PlaylistsTable table = new PlaylistsTable(getApplicationContext());
        table.addRecords(entries);

        ScrollView layMain = (ScrollView) findViewById(R.id.scrollView);
        // A ScrollView holds only one child, so an earlier table goes first.
        layMain.removeAllViews();
        layMain.addView(table);
    }
}
