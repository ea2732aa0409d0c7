/*
 * Facebook video table with three columns, id, link and priority, without the status column that
 * DemoVideoTable shows.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.facebook;

import android.content.Context;

import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;

public class PublicVideoTable extends FacebookTable
{

	public PublicVideoTable(Context context)
	{
		super(context);
	}

	@Override
	protected String[] defineColumns()
	{
		return new String[] { "#", "Url", "Priority" };
	}

	@Override
	protected void initialize(Context context)
	{
		super.initialize(context);
		// The parent initialize has already set stretching; addRecords still turns it off when a
		// non-empty list is added.
		this.setStretchAllColumns(true);
	}

	@Override
	public void addRecord(Video video)
	{
		String[] videoString = new String[3];
		videoString[0] = String.valueOf(video.getId());
		videoString[1] = video.getLink();
		videoString[2] = String.valueOf(video.getPriority());

		addRow(videoString);
	}
}
