/*
 * Runs a list of uploaders in order on one thread and reports to its listener whether all of them
 * synchronized successfully. Unlike the collector version, the first failure stops later uploads,
 * yet each uploader is still destroyed.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.synchronizer;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.IDataUploader;

import java.util.List;

class AsyncDataSynchronizerTask extends
		AbsDataSynchronizerTask<IDataUploader> {

	AsyncDataSynchronizerTask(
			OnSynchronizationCompletedListener listener) {
		super(listener);
	}

	@Override
	public void run() {
		super.run();
		Logger.log(AsyncDataSynchronizerTask.class.getName(),
				LogLevel.INFO, "Synchronizer started");
		OnSynchronizationCompletedListener listener = getOnSynchronizationCompletedListener();
		// A null list reports false. An empty list reports true, because the loop never clears the
		// flag.
		if (listOfItems == null) {
			listener.onSynchronizationCompleted(false);
			return;
		}
		boolean successful = executeSynchronously(listOfItems);
		if (listener != null) {
			listener.onSynchronizationCompleted(successful);
		}
	}

	public boolean executeSynchronously(List<IDataUploader> listOfDataSynchronizer) {
		boolean synchronizersSuccessful = true;
		Logger.log(AsyncDataSynchronizerTask.class.getName(),
				LogLevel.INFO, "DataSynchronizer started");
		for (IDataUploader synchronizer : listOfDataSynchronizer) {
			try {
				// Once a call returns false or throws, the remaining uploaders are skipped but
				// still reach destroy in finally.
				if (synchronizersSuccessful) {
					synchronizersSuccessful = synchronizer.synchronizeData();
				}
			} catch (Exception e) {
				synchronizersSuccessful = false;
				Logger.log(AsyncDataSynchronizerTask.class.getName(),
						LogLevel.ERROR, e.toString());
			} finally {
				synchronizer.destroy();
			}
		}
		return synchronizersSuccessful;
	}
}
