/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth). Play
 * services is not served here, and it is a sign-in service, so this plain stand-in takes its
 * place. It holds only the members the project and google-api-client-android call.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Google Play services is missing or out of date; the status code tells which.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	private final int connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
