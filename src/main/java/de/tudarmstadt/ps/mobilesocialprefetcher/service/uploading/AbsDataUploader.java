/*
 * Holds what every uploader needs: the data source, the target URL and the hashed device and
 * installation IDs. It also supplies the shared JSON POST helper. Subclasses build a JSONObject
 * and pass it with the URL to sendData, which reports delivery as a boolean instead of throwing.
 * destroy clears all four fields, so an uploader must not be synchronized after it has been
 * destroyed.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.SyncableDataSource;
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
import org.json.JSONObject;

/**
 * Abstract data uploader base class that provides methods which are needed by
 * concrete data uploader classes like Facebook post uploaders or YouTube
 * playlist uploaders.
 * 
 */
public abstract class AbsDataUploader implements IDataUploader {

	/**
	 * Timeout in milliseconds (8 seconds) for syncing data with the remote
	 * server
	 */
	private static final int CONNECTION_TIMEOUT = 8000;
	/**
	 * Specifies the data source from which data will be fetched
	 */
	protected SyncableDataSource dataSource;
	/**
	 * The URL to which the locally stored data will be synced to.
	 */
	protected String url;

	/**
	 * A hashed (irreversible encoding) version of the Android device
	 * installation ID.
	 */
	protected String hashedInstallationId;

	/**
	 * A hashed (irreversible encoding) version of the Android device ID
	 */
	protected String hashedDeviceId;

	/**
	 * Only stores the arguments. None are checked for null here, so any checking falls to the
	 * factory or the subclass.
	 */
	protected AbsDataUploader(SyncableDataSource dataSource, String url,
			String hashedInstallationId, String hashedDeviceId) {
		this.dataSource = dataSource;
		this.url = url;
		this.hashedInstallationId = hashedInstallationId;
		this.hashedDeviceId = hashedDeviceId;
	}

	/**
	 * Helper method that encapsulates the logic to POST JSON formatted data to
	 * the specified URL
	 * 
	 * @param dataToSend
	 *            the JSONObject that will be sent to the specified URL
	 * @param url
	 *            the URL to which the data will be sent to
	 * @return <code>true</code> if posting the JSON data was successful,
	 *         otherwise <code>false</code>
	 * @throws Exception
	 */
	protected static Boolean sendData(JSONObject dataToSend, String url)
			throws Exception {
		// Stays false unless execute returns normally. Both catch blocks also set false, so every
		// failure path ends in a logged false rather than an exception reaching the caller.
		boolean result = false;
		HttpClient httpclient = createHttpsClient();

		HttpPost httppost = new HttpPost(url);
		try {
			httppost.setEntity(new StringEntity(dataToSend.toString()));
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			// Set the timeout in milliseconds until a connection is
			// established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = CONNECTION_TIMEOUT;
			// This bounds only the time to establish the connection, at 8000 ms. Waiting for the
			// response once connected is not limited by this call.
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(),
					timeoutConnection);

			// BasicResponseHandler throws HttpResponseException for any status of 300 or above.
			// Reaching the next assignment therefore means the server answered with a 2xx status.
			// The response body itself is ignored.
			ResponseHandler<?> responseHandler = new BasicResponseHandler();
			@SuppressWarnings("unused")
			Object response = httpclient.execute(httppost, responseHandler);
			result = true;
		} catch (HttpResponseException e) {
			Logger.log(AbsDataUploader.class.getName(), LogLevel.ERROR,
					e.toString());
			result = false;
		} catch (Exception e) {
			Logger.log(AbsDataUploader.class.getName(), LogLevel.ERROR,
					e.toString());
			result = false;
		}
		return result;
	}

	private static HttpClient createHttpsClient() {
		return MySSLSocketFactory.createHttpsClient();
	}

	public String getUrl() {
		return this.url;
	}

	@Override
	public void destroy() {
		// Once cleared, sendData-based subclasses would post to a null URL with null IDs, so
		// destroy marks the end of the uploader's use.
		this.dataSource = null;
		this.url = null;
		this.hashedDeviceId = null;
		this.hashedInstallationId = null;
	}

}
