/*
 * Shows watch-later records as table rows of record number, video ID, formatted check time and
 * video status.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube;

import android.content.Context;
import android.util.AttributeSet;

import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.WatchLaterObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DateTimeUtil;

public class WatchLaterTable extends YouTubeTable<WatchLaterObject> {

	public WatchLaterTable(Context context) {
		super(context);
	}

	public WatchLaterTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String[] defineColumns() {
		String[] columns = { "#", "Video ID", "Checked On", "Video Status" };
		return columns;
	}

	@Override
	public void addRecord(WatchLaterObject item) {
		super.addRecord(item);
		// The check time comes before the status here, in the same order as the header; the status
		// string is shown unformatted.
		String[] values = { String.valueOf(getCurrentRecordNumber()),
				item.getVideo_id(),
				DateTimeUtil.getDateTime(item.getChecked_on()),
				item.getVideo_status() };

		addRow(values);
	}

}
