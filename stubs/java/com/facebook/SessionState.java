/*
 * Stand-in for the Facebook Android SDK 3 (com.facebook:facebook-android-sdk). The SDK signs in
 * only through Facebook and talks only to Facebook's https servers; it is a sign-in service, so
 * this plain stand-in takes its place. It holds only the members the project calls.
 */
package com.facebook;

/**
 * The states a Session goes through: created, opened by a sign-in, closed by a sign-out.
 */
public enum SessionState {
	/**
	 * The Facebook SDK also has OPENING, CREATED_TOKEN_LOADED, OPENED_TOKEN_UPDATED and
	 * CLOSED_LOGIN_FAILED, but this stub has only these three.
	 */
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
