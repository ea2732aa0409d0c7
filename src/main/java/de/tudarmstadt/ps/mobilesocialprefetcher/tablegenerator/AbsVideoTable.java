/*
 * Base for table views that show one text row per record. Subclasses set up the layout in
 * initialize, which both constructors call, and turn each record into a String array for addRow.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

public abstract class AbsVideoTable<T> extends TableLayout
{
	protected LayoutParams rowParams = new LayoutParams();
	protected TableRow.LayoutParams colParams = new TableRow.LayoutParams();

	protected AbsVideoTable(Context context)
	{
		super(context);
		// initialize runs inside the base constructor, so subclass field initializers have not run
		// yet; rowParams and colParams are already set.
		initialize(context);
	}

	protected AbsVideoTable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	protected abstract void initialize(Context context);

	public abstract void addRecord(T tableRecord);

	protected abstract String[] defineColumns();

	public void addRecords(List<T> videos)
	{
		for (T video : videos)
		{
			addRecord(video);
		}
	}

	private String getHexColorString()
	{
		return "#fefefe";
	}

	protected void addRow(String[] s)
	{
		TableRow tr = new TableRow(getContext());
		tr.setLayoutParams(rowParams);
		int textColor = Color.parseColor(getHexColorString());
		for (String str : s)
		{
			TextView tvCol = new TextView(getContext());
			tvCol.setText(str);
			tvCol.setPadding(3, 3, 3, 3);
			tvCol.setLayoutParams(colParams);
			tvCol.setTextColor(textColor);
			tvCol.setEllipsize(TextUtils.TruncateAt.END);
			tvCol.setSingleLine();
			String tmp = tvCol.getText().toString().replace("http://", "").replace("https://", "");
			if (tmp.length() > 30)
			{
				int len = 15;
				String s1 = tmp.substring(0, len);
				String s2 = tmp.substring(tmp.length() - len, tmp.length());
				tmp = s1 + "..." + s2;
				tvCol.setText(tmp);
			}
			else
			{
				tvCol.setText(tmp);
			}
			tr.addView(tvCol);
		}
		addView(tr);
	}
}
