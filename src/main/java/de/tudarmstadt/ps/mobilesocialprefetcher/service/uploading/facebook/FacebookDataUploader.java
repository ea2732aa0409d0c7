/*
 * Uploads the unsynced rows of one local table in rounds, stopping when the data source returns
 * nothing or a round fails. Each round reads the rows, stamps them with the hashed IDs and posts
 * them. It then marks each posted row synced using the ID field the subclass names. Subclasses
 * choose only the table key, the row ID key and whether the Facebook ID is added.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.SyncableDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.AbsDataUploader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract Facebook data uploader class which delegates the sync method call to
 * the default generic sync method and just implements the methods which can
 * only implemented by concrete classes (i.e. {@link PrefetchedVideosUploader},
 * {@link VideoTraceEventsUploader}, ...).
 * 
 */
public abstract class FacebookDataUploader extends AbsDataUploader {

	/**
	 * A hashed (irreversible encoding) version of the Facebook user ID.
	 */
	protected String hashedFacebookId;

	public FacebookDataUploader(SyncableDataSource dataSource, String url,
			String hashedFacebookId, String hashedInstallationId,
			String hashedDeviceId) {
		super(dataSource, url, hashedInstallationId, hashedDeviceId);
		this.dataSource = dataSource;
		this.hashedFacebookId = hashedFacebookId;
	}

	/**
	 * @see de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.IDataUploader#synchronizeData()
	 */
	@Override
	public boolean synchronizeData() throws Exception {
		// The database is opened only for the read and closed straight after, so it is not held
		// open during the network request.
		dataSource.openDatabase();
		JSONObject unsyncedRows = this.dataSource.getUnsyncedRows();
		this.dataSource.closeDatabase();

		boolean success = true;
		// Ends when a read returns an empty object or a round fails. This relies on
		// getUnsyncedRows leaving out rows that setDataSynced has already marked.
		while (unsyncedRows.length() != 0 && success) {
			// When the result holds an array under this table's name, every row in it gets the
			// IDs. Otherwise the IDs are added to the top-level object itself.
			if (unsyncedRows.has(getTableName())) {
				JSONArray jsonArray = unsyncedRows.getJSONArray(getTableName());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					addAdditionalParams(jsonObj);
				}
			} else {
				addAdditionalParams(unsyncedRows);
			}

			success = internalSynchronizeData(unsyncedRows, this.url);

			// On failure, the rows stay unsynced locally and the method returns false, leaving
			// them for the next call.
			if (success) {
				this.dataSource.openDatabase();
				unsyncedRows = this.dataSource.getUnsyncedRows();
				this.dataSource.closeDatabase();
			}
		}
		return success;
	}

	/**
	 * Derived classes can overwrite this in case fb_user_id is not a required
	 * parameter (e.g. for SYSTEM_EVENTS table).
	 * 
	 * @return <code>true</code> if facebook user id is needed, otherwise
	 *         <code>false</code>.
	 */
	protected boolean needsFacebookUserId() {
		return true;
	}

	protected abstract String getTableName();

	protected abstract String getTableId();

	/**
	 * put replaces any existing key of the same name in the row.
	 */
	private void addAdditionalParams(JSONObject jsonObj) throws JSONException {
		if (needsFacebookUserId()) {
			jsonObj.put("fb_user_id", hashedFacebookId);
		}
		jsonObj.put("device_id", hashedDeviceId);
		jsonObj.put("installation_id", hashedInstallationId);
	}

	protected boolean internalSynchronizeData(JSONObject dataToSend, String url)
			throws Exception {
		boolean success = true;
		// An empty object counts as success without a request.
		if (dataToSend.length() == 0) // nothing to sync
			return success;
		success = sendData(dataToSend, url);
		if (success)
			success = setDataSynced(dataToSend);
		return success;
	}

	/**
	 * Expects an array under getTableName with a string under getTableId in each row. If not, the
	 * JSONException is logged, the database is closed and the exception is rethrown to
	 * synchronizeData's caller.
	 */
	private boolean setDataSynced(JSONObject dataToSend) throws Exception {
		boolean result = true;

		try {
			this.dataSource.openDatabase();
			JSONArray array = dataToSend.getJSONArray(getTableName());

			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObj = array.getJSONObject(i);
				this.dataSource.setDataSynced(jsonObj.getString(getTableId()));
			}
			this.dataSource.closeDatabase();
		} catch (JSONException e) {
			Logger.log(FacebookDataUploader.class.getName(), LogLevel.ERROR,
					e.toString());
			this.dataSource.closeDatabase();
			throw e;
		}
		return result;
	}

}
