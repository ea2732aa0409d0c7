/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth). Play
 * services is not served here, and it is a sign-in service, so this plain stand-in takes its
 * place. It holds only the members the project and google-api-client-android call.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A GoogleAuthException the user can mend through the activity of {@link #getIntent()}.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
