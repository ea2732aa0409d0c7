/*
 * Runs each collector in its list in order on one thread, calling fetchData and then destroy, and
 * tells the optional listener whether every fetch succeeded.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.collecting;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.IDataCollector;

public class AsyncDataCollectorTask extends AbsDataCollectorTask {

	public AsyncDataCollectorTask(OnCollectingCompletedListener listener) {
		super(listener);
	}

	public AsyncDataCollectorTask() {
		super(null);
	}

	@Override
	public void run() {
		super.run();
		OnCollectingCompletedListener listener = getOnCollectingCompletedListener();
		// A missing or empty list counts as failure and is reported as false without touching any
		// collector.
		if (listOfItems == null || listOfItems.size() == 0) {
			if (listener != null) {
				listener.onCollectingCompleted(false);
			}
			return;
		}
		boolean successful = true;
		for (IDataCollector dataCollector : listOfItems) {
			try {
				dataCollector.fetchData();
			} catch (Exception e) {
				successful = false;
				logErrorMessage(e);
			} finally {
				// destroy runs whether or not fetchData threw, so each collector is released, and
				// one failure does not stop the rest.
				dataCollector.destroy();
			}
		}
		// Reports false if any collector threw.
		if (listener != null) {
			listener.onCollectingCompleted(successful);
		}
	}

	private void logErrorMessage(Exception e) {
		Logger.log(AsyncDataCollectorTask.class.getName(), LogLevel.ERROR,
				e.toString());
	}
}
