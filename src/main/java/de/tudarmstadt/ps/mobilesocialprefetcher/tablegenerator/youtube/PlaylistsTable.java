/*
 * Lists playlist records as table rows of record number, video ID, playlist title and formatted
 * add time; it uses the same record type as the playlist status table but reads different fields.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube;

import android.content.Context;
import android.util.AttributeSet;

import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserPlaylistsObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DateTimeUtil;

public class PlaylistsTable extends YouTubeTable<UserPlaylistsObject> {

	public PlaylistsTable(Context context) {
		super(context);
	}

	public PlaylistsTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String[] defineColumns() {
		String[] columns = { "#", "Video ID", "Title", "Add time" };
		return columns;
	}

	@Override
	public void addRecord(UserPlaylistsObject item) {
		super.addRecord(item);
		// The values follow the header order from defineColumns, one cell per column.
		String[] values = { String.valueOf(getCurrentRecordNumber()),
				item.getVideo_id(), item.getPlayList_title(),
				DateTimeUtil.getDateTime(item.getAdd_time()) };

		addRow(values);
	}

}
