/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth). Play
 * services is not served here, and it is a sign-in service, so this plain stand-in takes its
 * place. It holds only the members the project and google-api-client-android call.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * OAuth2 tokens for the Google accounts of the device. A token is given only for an account that
 * the device's AccountManager holds (type "com.google"); the same token comes back for the same
 * account and scope until it is invalidated or cleared.
 */
public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/** Name of the SharedPreferences file that caches the tokens, keyed by account and scope. */
	private static final String TOKEN_CACHE = "com.google.android.gms.auth.TokenCache";

	private GoogleAuthUtil() {
	}

	/**
	 * The token for the account and scope (e.g. "oauth2:https://www.googleapis.com/auth/youtube.readonly").
	 *
	 * @throws GoogleAuthException if the device holds no Google account of that name
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		// Play services throws IllegalStateException when getToken runs on the main thread and can
		// throw UserRecoverableAuthException when consent is needed; this stub does neither and
		// checks only that the account exists.
		if (!hasAccount(context, accountName)) {
			throw new GoogleAuthException("No Google account on this device: " + accountName);
		}
		synchronized (GoogleAuthUtil.class) {
			SharedPreferences cache = tokenCache(context);
			String key = accountName + " " + scope;
			String token = cache.getString(key, null);
			if (token == null) {
				// The token is made locally and cached per account and scope; no server is asked.
				token = "ya29.standin-" + UUID.randomUUID().toString();
				cache.edit().putString(key, token).commit();
			}
			return token;
		}
	}

	/**
	 * Forgets the token, so the next getToken gives a new one.
	 */
	public static void invalidateToken(Context context, String token) {
		synchronized (GoogleAuthUtil.class) {
			SharedPreferences cache = tokenCache(context);
			SharedPreferences.Editor editor = cache.edit();
			for (Map.Entry<String, ?> entry : cache.getAll().entrySet()) {
				if (entry.getValue().equals(token)) {
					editor.remove(entry.getKey());
				}
			}
			editor.commit();
		}
	}

	/**
	 * Forgets the token, as invalidateToken does.
	 */
	public static void clearToken(Context context, String token)
			throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
		invalidateToken(context, token);
	}

	private static boolean hasAccount(Context context, String accountName) {
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				return true;
			}
		}
		return false;
	}

	private static SharedPreferences tokenCache(Context context) {
		return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
	}
}
