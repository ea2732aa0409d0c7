/*
 * Returns the current Facebook session, preferring the one the SDK already holds and otherwise
 * reopening one from the token cache. The check and the reopening run under one static lock, so
 * two concurrent callers cannot both find no session and each open one.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service;

import android.content.Context;

import com.facebook.Session;

/**
 * Gives the active Facebook session. When there is none yet (e.g. in the service after a restart)
 * the session is restored from the token cache, if a token was cached at sign-in.
 */
public class SessionRetriever implements ISessionRetriever {

	/** Background threads and the UI thread must not restore the session twice. */
	private static final Object LOCK = new Object();

	@Override
	public Session getActiveSession(Context context) {
		synchronized (LOCK) {
			Session session = Session.getActiveSession();
			if (session == null) {
				// Returns null when no token is cached.
				session = Session.openActiveSessionFromCache(context);
			}
			// Null when no session is active and no token is cached, so callers must check for it.
			return session;
		}
	}
}
