/*
 * Pushes locally stored unsynced rows to the remote URL in batches. It reads the pending rows as
 * one JSON object, sends them, marks them synced and reads again until nothing is left or a send
 * fails.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.youtube;

import de.tudarmstadt.ps.mobilesocialprefetcher.db.SyncableDataSource;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.AbsDataUploader;

import org.json.JSONObject;

public class YouTubeDataUploader extends AbsDataUploader
{
	private static final String TAG = YouTubeDataUploader.class.getName();

	public YouTubeDataUploader(SyncableDataSource dataSource, String url)
	{
		super(dataSource, url, null, null);
	}

	@Override
	public boolean synchronizeData() throws Exception
	{

		dataSource.openDatabase();
		JSONObject jsonObject = dataSource.getUnsyncedRows();
		dataSource.closeDatabase();
		// The database is opened for each read and closed before sending, so no connection stays
		// open during the network call. The loop ends only when a read returns an empty object,
		// and it returns false on the first failed send without marking those rows synced.
		while (jsonObject.length() > 0)
		{
			if (sendData(jsonObject, url))
			{
				logInfo("Successfully sent to remote server: " + jsonObject.toString());
				dataSource.setDataSynced(null);
				dataSource.openDatabase();
				jsonObject = dataSource.getUnsyncedRows();
				dataSource.closeDatabase();
			}
			else
			{
				logInfo("Failed sending to remote server " + jsonObject.toString());
				return false;
			}
		}
		return true;
	}

	private void logInfo(String message)
	{
		Logger.log(TAG, LogLevel.INFO, message);
	}
}
