/*
 * Syncs the POSTS table. Each row gets the hashed Facebook, device and installation IDs, and rows
 * are marked synced by their post_id value after a successful post.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.SyncableDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.DataUploaderFactory;

/**
 * Facebook posts uploader.
 * 
 */
public class PostsUploader extends FacebookDataUploader {
	public PostsUploader(SyncableDataSource dataSource, String url,
			String hashedFacebookId, String hashedInstallationId,
			String hashedDeviceId) {
		super(dataSource, url, hashedFacebookId, hashedInstallationId,
				hashedDeviceId);
	}

	@Override
	protected String getTableName() {
		return DataUploaderFactory.POSTS;
	}

	@Override
	protected String getTableId() {
		return "post_id";
	}
}
