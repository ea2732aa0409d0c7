/*
 * Sends a single user-information object rather than table rows, replacing the base class's
 * round-based loop. It first posts only the hashed device ID, and a successful post ends the sync.
 * Otherwise the stored user data is posted, at most once, guarded by a flag on the UserData
 * singleton.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.model.facebook.UserData;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.AbsDataUploader;

import org.json.JSONObject;

/**
 * Uploader class that sends the user information to the remote server, unless
 * the user's hashed Android device ID is already known there or the user
 * information has already been synced.
 * 
 */
public class UserDataUploader extends FacebookDataUploader {
	private JSONObject jsonUserData = null;

	public UserDataUploader(String url, String hashedDeviceId,
			JSONObject userData) {
		// No data source or Facebook ID is needed, because synchronizeData never enters the base
		// class's table-based path.
		super(null, url, null, "", hashedDeviceId);
		this.jsonUserData = userData;
	}

	/**
	 * First checks if an user's Android device ID is stored in the remote
	 * database. If this is the case, the update is considered as successfully.
	 * If the user's Android device ID is not stored in the remote database, the
	 * user informations will be sent to the remote server.
	 * 
	 * @see de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.IDataUploader#synchronizeData()
	 */
	@Override
	public boolean synchronizeData() throws Exception {
		// Runs outside the try, so a missing URL or missing user data reaches the caller as a
		// RuntimeException instead of false.
		validateMemberFields();
		boolean success = false;
		try {
			// Any 2xx answer to the device-ID post counts as the device being known. Only a failed
			// post, such as a 404 status, leads to sending the user data.
			if (deviceIdExistsInRemoteDb()) // no need to re-sync
				success = true;
			else
				success = this.sendUserData();
		} catch (Exception e) {
			Logger.log(UserDataUploader.class.getName(), LogLevel.ERROR,
					e.toString());
			success = false;
		}
		return success;
	}

	private boolean sendUserData() throws Exception {
		boolean success = true;
		UserData userData = UserData.getInstance();
		// If the flag is already set, this returns true without a request. The flag is set only
		// after a successful post, so a failed post is tried again on the next call.
		if (!userData.isSynced()) {
			success = AbsDataUploader.sendData(this.jsonUserData, this.url);
			if (success) // remember that user information are already
							// synced
				userData.setSynced(true);
		}
		return success;
	}

	private boolean deviceIdExistsInRemoteDb() throws Exception {
		final JSONObject jsonObj = new JSONObject();
		jsonObj.put("device_id", this.hashedDeviceId);
		return AbsDataUploader.sendData(jsonObj, url);
	}

	private void validateMemberFields() {
		if (this.url == null)
			throw new RuntimeException("Url is not set!");

		if (jsonUserData == null || !jsonUserData.has("user_information"))
			throw new RuntimeException("invalid user data");
	}

	/**
	 * Both table hooks return null, since the overridden synchronizeData never calls them.
	 */
	@Override
	protected String getTableId() {
		return null;
	}

	@Override
	protected String getTableName() {
		return null;
	}

}
