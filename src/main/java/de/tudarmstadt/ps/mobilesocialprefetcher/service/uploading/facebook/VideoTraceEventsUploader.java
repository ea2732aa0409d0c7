/*
 * Syncs the VIDEO_TRACE_EVENTS table. Rows get the hashed Facebook, device and installation IDs
 * and are marked synced by trace_id, the same ID key SystemEventsUploader uses for its own table.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.facebook;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.SyncableDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.DataUploaderFactory;

public class VideoTraceEventsUploader extends FacebookDataUploader {

	public VideoTraceEventsUploader(SyncableDataSource dataSource, String url,
			String hashedFacebookId, String hashedInstallationId,
			String hashedDeviceId) {
		super(dataSource, url, hashedFacebookId, hashedInstallationId,
				hashedDeviceId);
	}

	@Override
	protected String getTableName() {
		return DataUploaderFactory.VIDEO_TRACE;
	}

	@Override
	protected String getTableId() {
		return "trace_id";
	}

}
