/*
 * Shows subscription status records as table rows of record number, subscription ID, status and
 * formatted timestamp.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube;

import android.content.Context;
import android.util.AttributeSet;

import de.tudarmstadt.ps.mobilesocialprefetcher.model.youtube.UserSubscriptionsObject;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.DateTimeUtil;

public class SubscriptionStatusTable extends
		YouTubeTable<UserSubscriptionsObject> {

	public SubscriptionStatusTable(Context context) {
		super(context);
	}

	public SubscriptionStatusTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String[] defineColumns() {
		String[] columns = { "#", "SubscriptionId", "Status", "Timestamp" };
		return columns;
	}

	@Override
	public void addRecord(UserSubscriptionsObject item) {
		// This is called before getCurrentRecordNumber, so the number read belongs to this record;
		// the third record added shows 3.
		super.addRecord(item);
		// DateTimeUtil turns the millisecond timestamp into day/month/year and time text.
		String[] values = { String.valueOf(getCurrentRecordNumber()),
				item.getSubscription_id(), item.getSubscription_status(),
				DateTimeUtil.getDateTime(item.getTimestamp()) };

		addRow(values);
	}

}
