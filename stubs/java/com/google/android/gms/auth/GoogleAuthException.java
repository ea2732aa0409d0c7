/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth). Play
 * services is not served here, and it is a sign-in service, so this plain stand-in takes its
 * place. It holds only the members the project and google-api-client-android call.
 */
package com.google.android.gms.auth;

/**
 * Thrown when no token can be had for an account.
 */
public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
