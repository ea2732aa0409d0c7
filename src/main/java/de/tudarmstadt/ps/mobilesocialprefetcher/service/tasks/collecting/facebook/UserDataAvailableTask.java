/*
 * Asks a server over HTTPS whether a hashed device ID is known, working on an Android background
 * thread and passing two flags to a listener on the UI thread. doInBackground builds a JSON body
 * holding the ID, and sendData POSTs it. The outcome of that request is mapped to the flags.
 * Success means registered and reachable. An HTTP error status means not registered, and reachable
 * only for 404. Any other failure means neither.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.collecting.facebook;

import android.os.AsyncTask;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.util.MySSLSocketFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataAvailableTask extends
		AsyncTask<Object, Void, Boolean[]> {

	public interface UserDataAvailableListener {
		void onUserDataAvailableResult(boolean alreadyRegistered,
				boolean serverWasReachable);
	}

	private UserDataAvailableListener listener;
	private String url;
	private String hashedDeviceId;
	private static final String DEVICE_ID = "device_id";
	/**
	 * Indices into the two-element result array that doInBackground fills and onPostExecute reads.
	 */
	private static final int ALREADY_REGISTERED = 0;
	private static final int SERVER_WAS_REACHABLE = 1;

	public UserDataAvailableTask(String hashedDeviceId, String url,
			UserDataAvailableListener listener) {
		this.listener = listener;
		this.url = url;
		this.hashedDeviceId = hashedDeviceId;
	}

	@Override
	protected Boolean[] doInBackground(Object... data) {
		if (url == null) {
			throw new RuntimeException("Url is not set!");
		}

		Boolean[] results = new Boolean[2];
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(DEVICE_ID, hashedDeviceId);
		} catch (JSONException e) {
			// A JSON failure is only logged; the request is still sent with whatever the object
			// holds.
			Logger.log(UserDataAvailableTask.class.getName(),
					LogLevel.ERROR, e.toString());
		}
		try {
			sendData(jsonObject, url);
			results[ALREADY_REGISTERED] = true;
			results[SERVER_WAS_REACHABLE] = true;
		} catch (HttpResponseException e) {
			Logger.log(UserDataAvailableTask.class.getName(),
					LogLevel.ERROR, e.toString());
			results[ALREADY_REGISTERED] = false;
			results[SERVER_WAS_REACHABLE] = e.getStatusCode() == 404 ? true
					: false;
		} catch (Exception e) {
			Logger.log(UserDataAvailableTask.class.getName(),
					LogLevel.ERROR, e.toString());
			results[ALREADY_REGISTERED] = false;
			results[SERVER_WAS_REACHABLE] = false;
		}
		return results;
	}

	@Override
	protected void onPostExecute(Boolean[] result) {
		listener.onUserDataAvailableResult(result[ALREADY_REGISTERED],
				result[SERVER_WAS_REACHABLE]);
	}

	private void sendData(JSONObject jsonObject, String url) throws Exception {
		HttpClient httpclient = MySSLSocketFactory.createHttpsClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new StringEntity(jsonObject.toString()));
		httppost.setHeader("Accept", "application/json");
		httppost.setHeader("Content-type", "application/json");
		// Only the connect timeout is set, in milliseconds, so the wait for a connection is capped
		// at 8 seconds.
		int timeoutConnection = 8000;
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
				timeoutConnection);
		// BasicResponseHandler throws HttpResponseException for a status of 300 or above, which is
		// what lets doInBackground read the status code.
		ResponseHandler<?> responseHandler = new BasicResponseHandler();
		try {
			httpclient.execute(httppost, responseHandler);
		} finally {
			// Shutting down the connection manager in finally releases the client's connections
			// whether the request succeeded or threw.
			httpclient.getConnectionManager().shutdown();
		}
	}

}
