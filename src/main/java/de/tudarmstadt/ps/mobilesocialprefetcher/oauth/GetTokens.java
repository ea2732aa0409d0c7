/*
 * Renews a YouTube access token with one static call. The refresh token is URL-encoded into a form
 * body and posted to the token endpoint. The JSON answer is read whole through StringJoinerUtil
 * and turned into a Tokens object. The connection is always disconnected in finally, whether
 * parsing succeeds or an exception leaves the method.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.oauth;

import de.tudarmstadt.ps.mobilesocialprefetcher.util.StringJoinerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to Google's OAuth 2.0 token endpoint.
 */
public class GetTokens {

	/**
	 * Google's token endpoint, read from the setting msp.google.token.url.
	 */
	private static String getTokenUrl() {
		// When the system property is unset, the Google endpoint given as the default is used.
		return System.getProperty("msp.google.token.url", "https://accounts.google.com/o/oauth2/token");
	}

	/**
	 * Exchanges a refresh token for a new access token (refresh_token grant).
	 * 
	 * @param refreshToken
	 *            the refresh token stored at sign-in
	 * @return the new tokens. The refresh token is null unless the endpoint sends a new one.
	 * @throws IOException
	 *             when the endpoint is unreachable or answers with an error status
	 * @throws JSONException
	 *             when the answer is not the expected JSON
	 */
	public static Tokens retrieveNewAccessToken(String refreshToken) throws IOException, JSONException {
		// URL-encoding keeps characters such as '+' or '/' in the token from being read as form
		// syntax.
		String body = "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(getTokenUrl()).openConnection();
		try {
			connection.setRequestMethod("POST");
			// Without doOutput, getOutputStream would refuse to open a request body.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			// getInputStream throws an IOException for an error status, e.g. 400 for a revoked
			// refresh token.
			InputStream in = connection.getInputStream();
			JSONObject json = new JSONObject(StringJoinerUtil.inputStreamToString(in));
			in.close();

			// getString and getLong throw JSONException when a field is missing. optString with a
			// null default returns null when the answer holds no refresh_token, which is the usual
			// case for this grant.
			return new Tokens(json.getString("access_token"),
					json.optString("refresh_token", null),
					json.getLong("expires_in"),
					json.getString("token_type"));
		} finally {
			connection.disconnect();
		}
	}
}
