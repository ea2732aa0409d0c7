/*
 * Shows playlist status records as table rows of record number, playlist ID, status and formatted
 * timestamp; each addRecord lets the base class advance the counter, then builds and appends one
 * row.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube;

import android.content.Context;
import android.util.AttributeSet;

import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserPlaylistsObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DateTimeUtil;

public class PlaylistStatusTable extends YouTubeTable<UserPlaylistsObject> {

	public PlaylistStatusTable(Context context) {
		super(context);
	}

	public PlaylistStatusTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String[] defineColumns() {
		String[] columns = { "#", "PlaylistId", "Status", "Timestamp" };
		return columns;
	}

	@Override
	public void addRecord(UserPlaylistsObject item) {
		// This must run first because it increments the counter, so the first record is numbered
		// 1.
		super.addRecord(item);
		String[] values = { String.valueOf(getCurrentRecordNumber()),
				item.getPlayList_id(), item.getPlaylist_status(),
				DateTimeUtil.getDateTime(item.getTimestamp()) };

		addRow(values);
	}

}
