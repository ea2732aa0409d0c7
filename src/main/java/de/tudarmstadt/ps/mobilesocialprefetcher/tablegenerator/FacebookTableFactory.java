/*
 * Chooses which Facebook video table to build: true for hardcoded gives the four-column
 * DemoVideoTable with a status column, and false gives the three-column PublicVideoTable.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator;

import android.content.Context;

import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.facebook.DemoVideoTable;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.facebook.FacebookTable;
import de.tudarmstadt.ps.mobilesocialprefetcher.tablegenerator.facebook.PublicVideoTable;

public class FacebookTableFactory
{
	public static FacebookTable createInstance(Context context, boolean hardcoded)
	{
		return hardcoded ? new DemoVideoTable(context) : new PublicVideoTable(context);
	}
}
