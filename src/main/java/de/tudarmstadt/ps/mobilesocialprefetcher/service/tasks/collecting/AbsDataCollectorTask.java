/*
 * Base for tasks that run data collectors as an AbsAsyncTask and report one overall success flag
 * to a listener given at construction. The constructor and getter are package-private, so only
 * this package's subclasses reach them.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.collecting;

import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.IDataCollector;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.AbsAsyncTask;

public abstract class AbsDataCollectorTask extends AbsAsyncTask<IDataCollector> {

	public interface OnCollectingCompletedListener {
		void onCollectingCompleted(boolean collectorsSuccessful);
	}

	private OnCollectingCompletedListener listener;

	AbsDataCollectorTask(OnCollectingCompletedListener listener) {
		this.listener = listener;
	}

	OnCollectingCompletedListener getOnCollectingCompletedListener() {
		return listener;
	}
}
