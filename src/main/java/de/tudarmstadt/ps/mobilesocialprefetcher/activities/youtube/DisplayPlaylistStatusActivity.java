/*
 * Lists the recorded playlist status changes as a table. Unlike the plain list screens,
 * loadEntries reads a raw cursor from the status data source and builds the entries itself, then
 * closes the cursor and the database. TableViewActivity runs that on a background thread and
 * passes the list to displayTable, which shows a PlaylistStatusTable in the scroll view.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ScrollView;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.PlaylistsStatusDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.db.youtube.YouTubeDbConnection;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserPlaylistsObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube.PlaylistStatusTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stored status changes of the user's YouTube playlists. Only reachable in demo mode.
 */
public class DisplayPlaylistStatusActivity extends TableViewActivity<UserPlaylistsObject> {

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
        return getString(R.string.youtube_playlist_status);
    }

    @Override
    protected List<UserPlaylistsObject> loadEntries() {
        // Starts empty, so a cursor without rows yields an empty list and an empty table rather
        // than no list at all.
        List<UserPlaylistsObject> entries = new ArrayList<UserPlaylistsObject>();
        PlaylistsStatusDataSource dataSource = new PlaylistsStatusDataSource(YouTubeDbConnection.getInstance(this));
        dataSource.openDatabase();
        // Columns: playlistid, playliststatus, timestamp
        Cursor cursor = dataSource.getPlaylistStatusList();
        // The cursor starts before the first row, so the first moveToNext moves to row 0; three
        // rows give three entries, in cursor order.
        while (cursor.moveToNext()) {
            // Only id, status and timestamp are set here; all other fields of the entry keep their
            // defaults.
            UserPlaylistsObject entry = new UserPlaylistsObject();
            entry.setPlayList_id(cursor.getString(0));
            entry.setPlaylist_status(cursor.getString(1));
            entry.setTimestamp(cursor.getLong(2));
            entries.add(entry);
        }
        // The cursor reads from the open database, so it is closed before the database is.
        cursor.close();
        dataSource.closeDatabase();
        return entries;
    }

    @Override
    protected void displayTable(List<UserPlaylistsObject> entries) {
        PlaylistStatusTable table = new PlaylistStatusTable(getApplicationContext());
        table.addRecords(entries);

        ScrollView layMain = (ScrollView) findViewById(R.id.scrollView);
        // A ScrollView holds only one child, so an earlier table goes first.
        layMain.removeAllViews();
        layMain.addView(table);
    }
}
