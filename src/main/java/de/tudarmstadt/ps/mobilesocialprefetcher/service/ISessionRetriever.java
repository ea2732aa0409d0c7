/*
 * Declares a single lookup of the active Facebook Session for a given Android Context.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service;

import android.content.Context;

import com.facebook.Session;

public interface ISessionRetriever {
	public Session getActiveSession(Context context);
}
