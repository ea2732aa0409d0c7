/*
 * Starts one AsyncDataSynchronizerTask thread per uploader and registers itself as each child's
 * listener. It calls its own listener once, passing true only if every child succeeded. The count
 * of pending children and the combined flag are shared across child threads, so the callback is
 * synchronized.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.synchronizer;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.uploading.IDataUploader;

public class DataSynchronizerTask extends
		AbsDataSynchronizerTask<IDataUploader> implements
		AbsDataSynchronizerTask.OnSynchronizationCompletedListener {

	private int amountOfExecutedTasks;
	private boolean allTasksSuccessful;

	public DataSynchronizerTask(OnSynchronizationCompletedListener synchronizationCompletedListener) {
		super(synchronizationCompletedListener);
		allTasksSuccessful = true;
		amountOfExecutedTasks = 0;
	}

	@Override
	public void run() {
		super.run();
		if (listOfItems == null) {
			getOnSynchronizationCompletedListener().onSynchronizationCompleted(false);
			return;
		}
		// Set before children start; an empty list starts none, so the outer listener is called
		// here.
		amountOfExecutedTasks = listOfItems.size();
		if (amountOfExecutedTasks == 0) {
			getOnSynchronizationCompletedListener().onSynchronizationCompleted(allTasksSuccessful);
		}
		for (IDataUploader synchronizer : listOfItems) {
			AsyncDataSynchronizerTask dataSynchronizerTask = new AsyncDataSynchronizerTask(this);
			dataSynchronizerTask.runAsync(synchronizer);
		}
	}

	@Override
	public synchronized void onSynchronizationCompleted(boolean successful) {
		Logger.log(DataSynchronizerTask.class.getName(), LogLevel.INFO,
				"Synchronizer completed");
		// A false result is kept, and a later true never resets it.
		if (!successful) {
			allTasksSuccessful = successful;
		}
		// Each child started here calls back once, so the count reaches zero on the last report.
		// With two uploaders it goes 2, 1, 0, and the outer listener fires once.
		amountOfExecutedTasks--;
		if (amountOfExecutedTasks == 0) {
			OnSynchronizationCompletedListener callback = getOnSynchronizationCompletedListener();
			callback.onSynchronizationCompleted(allTasksSuccessful);
		}
	}
}
