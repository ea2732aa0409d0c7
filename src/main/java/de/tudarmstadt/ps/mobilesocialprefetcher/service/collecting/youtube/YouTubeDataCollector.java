/*
 * Base for YouTube collectors that runs a subclass's internalFetchData and retries once when the
 * API rejects the access token. On a 401 it asks the listener for a new token, keeps it for
 * subclasses to read through getAccessToken, and repeats the fetch; other API errors are logged
 * and end the loop, while other exceptions propagate.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.AbsDataCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.callbacks.OnInvalidCredentialsListener;

/**
 * Abstract parent class for all Youtube Data Collectors
 */
public abstract class YouTubeDataCollector extends AbsDataCollector {

	private static final int ERROR_CODE_INVALID_CREDENTIALS = 401;
	private String accessToken = "";

	/**
	 * YouTube instance
	 */
	protected YouTube youtube;

	/**
	 * Invalid credentials handler
	 */
	protected OnInvalidCredentialsListener listener;

	public YouTubeDataCollector(YouTube youTube, String accessToken,
			OnInvalidCredentialsListener listener) {
		this.youtube = youTube;
		this.listener = listener;		
		this.accessToken = accessToken;
	}

	/**
	 * Fetches data from Youtube
	 */
	@Override
	public void fetchData() throws Exception {
		boolean hasInvalidCredentials = false;
		int retries = 0;

		// At most two attempts: a 401 on the first call with a non-null new token triggers a
		// second call, and a 401 there still requests a token but stops since retries is 2.
		do {
			retries++;

			try {
				internalFetchData();
			} catch (GoogleJsonResponseException e) {
				int errorCode = e.getDetails().getCode();

				if (exceptionCausedByExpiredAccessToken(errorCode)) {
					hasInvalidCredentials = true;
					// A null token from the listener ends the loop without another attempt.
					accessToken = listener.onNewAccessTokenRequested(accessToken);
				} else {
					Logger.log(YouTubeDataCollector.class.getName(),LogLevel.ERROR, e.toString());
				}
			}	

		} while (hasInvalidCredentials && retries < 2 && accessToken != null);
	}

	public abstract void internalFetchData() throws Exception;

	/**
	 * Checks if exception caused by expired access token
	 * 
	 * @param errorCode
	 *            Code of the response error
	 * @return true if credentials are invalid
	 */
	private boolean exceptionCausedByExpiredAccessToken(int errorCode) {
		return errorCode == ERROR_CODE_INVALID_CREDENTIALS;
	}

	@Override
	public void destroy() {
		this.youtube = null;
		this.listener = null;		
	}
	
	public String getAccessToken() {
		return this.accessToken;
	}
}
