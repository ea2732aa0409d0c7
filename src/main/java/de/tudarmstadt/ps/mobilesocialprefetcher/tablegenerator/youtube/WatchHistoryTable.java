/*
 * Shows watch history records as a three-column table of record number, video ID and formatted
 * view time, and stretches all columns to fill the width.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube;

import android.content.Context;
import android.util.AttributeSet;

import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchHistoryObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DateTimeUtil;

public class WatchHistoryTable extends YouTubeTable<WatchHistoryObject> {

	public WatchHistoryTable(Context context) {
		super(context);
	}

	public WatchHistoryTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initialize(Context context) {
		// The base initialize sets margins, layout params and the header row; calling it first
		// keeps that setup in place before stretching is switched on.
		super.initialize(context);
		this.setStretchAllColumns(true);
	}

	@Override
	protected String[] defineColumns() {
		String[] columns = { "#", "Video ID", "Viewed On" };
		return columns;
	}

	@Override
	public void addRecord(WatchHistoryObject item) {
		super.addRecord(item);
		String[] values = { String.valueOf(getCurrentRecordNumber()),
				item.getVideo_id(),
				DateTimeUtil.getDateTime(item.getViewed_on()) };
		addRow(values);
	}

}
