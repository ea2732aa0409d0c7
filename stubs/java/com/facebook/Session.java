/*
 * Stand-in for the Facebook Android SDK 3 (com.facebook:facebook-android-sdk). The SDK signs in
 * only through Facebook and talks only to Facebook's https servers; it is a sign-in service, so
 * this plain stand-in takes its place. It holds only the members the project calls.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Facebook session. There is no open session until the user signs in with the LoginButton,
 * which opens the active session with an access token and keeps that token in the token cache
 * (SharedPreferences). {@link #openActiveSessionFromCache(Context)} opens the active session from
 * that cache again, e.g. after a restart. {@link #closeAndClearTokenInformation()} signs out.
 * Status callbacks are told on the main thread about every change of state.
 */
public class Session {

	/** Name of the SharedPreferences file that caches the token. */
	private static final String TOKEN_CACHE = "com.facebook.SessionTokenCache";
	private static final String KEY_TOKEN = "access_token";

	private static volatile Session activeSession;

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	/**
	 * Told about each change of a session's state.
	 */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * The active session, or null while none was set, opened or restored.
	 */
	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Opens the active session with the token kept in the token cache and returns it; returns
	 * null when the cache holds no token (nobody signed in).
	 */
	public static Session openActiveSessionFromCache(Context context) {
		return openActiveSession(context, false, null);
	}

	/**
	 * Opens the active session and returns it. The token comes from the token cache; when it holds
	 * none and allowLoginUI is true, the user signs in (this stand-in's login succeeds at once with
	 * a new token); when it holds none and allowLoginUI is false, returns null. The callback, if
	 * not null, is added to the session before it opens. An open active session is returned as it
	 * is.
	 */
	public static synchronized Session openActiveSession(Context context, boolean allowLoginUI, StatusCallback callback) {
		Session session = activeSession;
		if (session != null && session.isOpened()) {
			if (callback != null) {
				session.addCallback(callback);
			}
			return session;
		}
		String token = context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
		if (token == null && allowLoginUI) {
			// No login screen is shown and no server is asked; a random token is made at once for
			// any Context, whereas the Facebook SDK opens its login activity from an Activity, and
			// that login can fail or be cancelled.
			token = "standin-" + UUID.randomUUID().toString();
		}
		if (token == null) {
			return null;
		}
		if (session == null) {
			session = new Session(context);
			activeSession = session;
		}
		if (callback != null) {
			session.addCallback(callback);
		}
		session.open(token);
		return session;
	}

	/**
	 * Opens this session with the given token (a sign-in) and keeps the token in the cache.
	 */
	private void open(String token) {
		synchronized (this) {
			accessToken = token;
			context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).commit();
		}
		setState(SessionState.OPENED);
	}

	/**
	 * Signs out: closes the session and removes its token from the cache.
	 */
	public void closeAndClearTokenInformation() {
		synchronized (this) {
			accessToken = null;
			context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).commit();
		}
		setState(SessionState.CLOSED);
	}

	public synchronized boolean isOpened() {
		return state.isOpened();
	}

	public synchronized boolean isClosed() {
		return state.isClosed();
	}

	public synchronized SessionState getState() {
		return state;
	}

	/**
	 * The access token while the session is open, else null.
	 */
	public synchronized String getAccessToken() {
		return accessToken;
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void setState(final SessionState newState) {
		final List<StatusCallback> toTell;
		synchronized (this) {
			state = newState;
			toTell = new ArrayList<StatusCallback>(callbacks);
		}
		Runnable tell = new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : toTell) {
					// The exception passed here is always null because nothing here fails; the SDK
					// passes one when a login fails or is cancelled.
					callback.call(Session.this, newState, null);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			tell.run();
		} else {
			new Handler(Looper.getMainLooper()).post(tell);
		}
	}

	@Override
	public String toString() {
		return "{Session state:" + getState() + "}";
	}
}
