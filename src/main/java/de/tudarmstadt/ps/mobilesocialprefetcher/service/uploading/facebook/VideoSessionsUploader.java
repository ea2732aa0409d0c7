/*
 * Syncs the VIDEO_SESSIONS table. Each row is stamped with the hashed Facebook, device and
 * installation IDs, and posted rows are marked synced by their session_id value.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.SyncableDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.DataUploaderFactory;

public class VideoSessionsUploader extends FacebookDataUploader {
	public VideoSessionsUploader(SyncableDataSource dataSource, String url,
			String hashedFacebookId, String hashedInstallationId,
			String hashedDeviceId) {
		super(dataSource, url, hashedFacebookId, hashedInstallationId,
				hashedDeviceId);
	}

	@Override
	protected String getTableName() {
		return DataUploaderFactory.VIDEO_SESSIONS;
	}

	@Override
	protected String getTableId() {
		return "session_id";
	}

}
