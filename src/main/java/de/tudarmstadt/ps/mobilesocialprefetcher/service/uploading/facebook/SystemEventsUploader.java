/*
 * Syncs the SYSTEM_EVENTS table without a Facebook user. The Facebook ID passed up is null and
 * needsFacebookUserId returns false, so rows get only the device and installation IDs. Rows are
 * marked synced by trace_id.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.SyncableDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.DataUploaderFactory;

/**
 * System Events uploader.
 * 
 */
public class SystemEventsUploader extends FacebookDataUploader {
	public SystemEventsUploader(SyncableDataSource dataSource, String url,
			String hashedInstallationId, String hashedDeviceId) {
		super(dataSource, url, null, hashedInstallationId, hashedDeviceId);
	}

	@Override
	protected boolean needsFacebookUserId() {
		return false;
	}

	@Override
	protected String getTableName() {
		return DataUploaderFactory.SYSTEM_EVENTS;
	}

	@Override
	protected String getTableId() {
		return "trace_id";
	}

}
