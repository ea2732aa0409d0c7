package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.services.youtube.YouTube;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.oauth.Auth;

import java.util.ArrayList;
import java.util.List;

/**
 * YouTube Builder needed in Youtube Data Collectors
 */
public class YouTubeBuilder {
	/**
	 * Scope required for read-only YouTube access
	 */
	public static final String SCOPE = "https://www.googleapis.com/auth/youtube.readonly";

	/**
	 * Builds YouTube instance
	 * 
	 * @param refreshToken
	 *            Refresh token
	 * @param accessToken
	 *            Access token
	 * @param accName
	 *            Account email
	 * @return YouTube instance
	 */
	public static YouTube build(Context context, String refreshToken,
			String accessToken, String accName) {
		// The credential asks for read-only access only.
		List<String> scopes = new ArrayList<String>();
		scopes.add(SCOPE);

		HttpRequestInitializer requestInitializer;

		// "accountManager" as refresh token selects the device account credential, which obtains
		// tokens itself for accName. A null refresh token fails this check and takes the else
		// branch.
		if ("accountManager".equals(refreshToken)) {
			GoogleAccountCredential credential = GoogleAccountCredential
					.usingOAuth2(context, scopes);
			credential.setSelectedAccountName(accName);
			requestInitializer = credential;
		} else {
			// Fixed bearer token with no refresh; once it expires, requests fail with 401 and the
			// collector asks its listener for a new token.
			requestInitializer = new GoogleCredential().setAccessToken(accessToken);
		}

		YouTube youtube = new YouTube.Builder(Auth.HTTP_TRANSPORT,
				Auth.JSON_FACTORY, requestInitializer).setApplicationName(
				"SocialMonitor").setRootUrl(System.getProperty("msp.youtube.api.url", YouTube.DEFAULT_ROOT_URL)).build();

		return youtube;
	}

	/**
	 * Builds YouTube instance
	 * 
	 * @param context
	 *            Context
	 * @return YouTube instance
	 */
	public static YouTube build(Context context) {
		// Any of the three values may be null when never saved; a null refresh token leads to the
		// plain access-token credential.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String accessToken = settings.getString(
				context.getString(R.string.received_token), null);
		String refreshToken = settings.getString(
				context.getString(R.string.refresh_token), null);
		String accName = settings.getString(
				context.getString(R.string.key_youtube_acc_name), null);

		return YouTubeBuilder.build(context, refreshToken, accessToken, accName);
	}

	/**
	 * Retrieves access token stored in SharedPreferences
	 * 
	 * @param context
	 * @return access token or null, if token not found
	 */
	public static String getSavedAccessToken(Context context) {
		// Same key as build(Context), so both read the same token.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String accessToken = settings.getString(
				context.getString(R.string.received_token), null);

		return accessToken;
	}

}
