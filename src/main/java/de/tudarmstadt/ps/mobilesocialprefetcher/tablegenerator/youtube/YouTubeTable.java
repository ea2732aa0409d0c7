/*
 * Base for the YouTube record tables: initialize sets row and cell margins, a full-width layout
 * and the header row from the subclass's defineColumns, and addRecord only counts records so that
 * subclasses can number their rows.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.youtube;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.AbsVideoTable;

public abstract class YouTubeTable<T> extends AbsVideoTable<T> {

	/**
	 * Starts at 0 and goes up once per addRecord; it is never reset.
	 */
	private int currentRecordNumber = 0;

	public YouTubeTable(Context context) {
		super(context);
	}

	public YouTubeTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initialize(Context context) {
		rowParams.setMargins(0, 0, 0, 1);
		colParams.setMargins(0, 0, 1, 0);

		TableLayout.LayoutParams lptable = new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lptable);

		addRow(defineColumns());
	}

	public int getCurrentRecordNumber() {
		return currentRecordNumber;
	}

	@Override
	public void addRecord(T item) {
		currentRecordNumber++;
	}

}
