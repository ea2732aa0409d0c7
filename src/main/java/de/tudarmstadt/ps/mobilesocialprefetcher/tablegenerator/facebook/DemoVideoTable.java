/*
 * Facebook video table with four columns, id, link, status and priority, built for the hardcoded
 * case.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.facebook;

import android.content.Context;

import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;

public class DemoVideoTable extends FacebookTable
{
	public DemoVideoTable(Context context)
	{
		super(context);
	}

	@Override
	protected String[] defineColumns()
	{
		return new String[] { "#", "Url", "Status", "Priority" };
	}

	@Override
	public void addRecord(Video video)
	{
		// Cells must stay in the same order as the header from defineColumns, because addRow
		// places them by position.
		String[] videoString = new String[4];
		videoString[0] = String.valueOf(video.getId());
		videoString[1] = video.getLink();
		videoString[2] = video.getStatus();
		videoString[3] = String.valueOf(video.getPriority());

		addRow(videoString);

	}

}
