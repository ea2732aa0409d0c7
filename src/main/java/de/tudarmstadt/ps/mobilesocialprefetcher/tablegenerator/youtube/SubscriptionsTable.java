/*
 * Lists subscription records as table rows of record number, video ID, channel name and formatted
 * publish time.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube;

import android.content.Context;
import android.util.AttributeSet;

import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserSubscriptionsObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DateTimeUtil;

public class SubscriptionsTable extends YouTubeTable<UserSubscriptionsObject> {

	public SubscriptionsTable(Context context) {
		super(context);
	}

	public SubscriptionsTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String[] defineColumns() {
		String[] columns = { "#", "Video ID", "Channel Name", "Publish time" };
		return columns;
	}

	@Override
	public void addRecord(UserSubscriptionsObject item) {
		super.addRecord(item);
		// The cells line up by position with the header built in defineColumns; changing one array
		// without the other puts values under the wrong headings.
		String[] values = { String.valueOf(getCurrentRecordNumber()),
				item.getVideo_id(), item.getChannel_name(),
				DateTimeUtil.getDateTime(item.getPublish_time()) };

		addRow(values);
	}

}
