/*
 * Base for tasks that run uploaders of type T as an AbsAsyncTask and report one success flag to a
 * listener fixed at construction, reachable only from this package.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.synchronizer;

import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.AbsAsyncTask;

public abstract class AbsDataSynchronizerTask<T> extends
		AbsAsyncTask<T> {

	public interface OnSynchronizationCompletedListener {
		void onSynchronizationCompleted(boolean synchronizerSuccessful);
	}

	private OnSynchronizationCompletedListener listener;

	AbsDataSynchronizerTask(OnSynchronizationCompletedListener listener) {
		this.listener = listener;
	}

	OnSynchronizationCompletedListener getOnSynchronizationCompletedListener() {
		return listener;
	}
}
