/*
 * Shared setup for Facebook video tables: one-pixel row and column margins, a full-size layout,
 * stretched columns and a header row taken from the subclass's defineColumns.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.facebook;

import android.content.Context;
import android.util.AttributeSet;

import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.Video;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.AbsVideoTable;

import java.util.List;

public abstract class FacebookTable extends AbsVideoTable<Video>
{

	public FacebookTable(Context context)
	{
		super(context);
	}

	public FacebookTable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void initialize(Context context)
	{
		rowParams.setMargins(0, 0, 0, 1);
		colParams.setMargins(0, 0, 1, 0);
		LayoutParams lptable = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.setLayoutParams(lptable);
		this.setStretchAllColumns(true);
		this.addRow(defineColumns());

	}

	@Override
	public void addRecords(List<Video> videos)
	{
		// Column stretching is switched off once real records arrive, so columns size to their
		// content; an empty list keeps the stretched, header-only layout.
		if (videos.size() > 0)
		{
			this.setStretchAllColumns(false);
		}
		super.addRecords(videos);
	}

}
