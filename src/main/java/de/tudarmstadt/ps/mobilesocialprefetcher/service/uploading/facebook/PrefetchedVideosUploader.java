/*
 * Syncs the table named by PREFTECHED_VIDEOS. Rows are stamped with the hashed Facebook, device
 * and installation IDs, and after a successful post each is marked synced by its prefetched_id
 * field.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.SyncableDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.DataUploaderFactory;

/**
 * User - Prefetched videos uploader.
 * 
 */
public class PrefetchedVideosUploader extends FacebookDataUploader {
	public PrefetchedVideosUploader(SyncableDataSource dataSource, String url,
			String hashedFacebookId, String hashedInstallationId,
			String hashedDeviceId) {
		super(dataSource, url, hashedFacebookId, hashedInstallationId,
				hashedDeviceId);
	}

	@Override
	protected String getTableName() {
		return DataUploaderFactory.PREFTECHED_VIDEOS;
	}

	@Override
	protected String getTableId() {
		return "prefetched_id";
	}

}
