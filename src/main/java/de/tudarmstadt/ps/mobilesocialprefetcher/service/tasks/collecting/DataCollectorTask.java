/*
 * Fans a list of collectors out to one AsyncDataCollectorTask thread each, with itself as their
 * listener. It forwards a single combined result to its own listener once every child has
 * reported. The pending counter and the success flag are shared by the child threads, so the
 * callback is synchronized.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.collecting;

import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.IDataCollector;

public class DataCollectorTask extends AbsDataCollectorTask implements
		AbsDataCollectorTask.OnCollectingCompletedListener {

	private int amountOfExecutedTasks;
	private boolean allTasksSuccessful ;

	public DataCollectorTask(
			OnCollectingCompletedListener collectingCompletedListener) {
		super(collectingCompletedListener);
		amountOfExecutedTasks = 0;
		allTasksSuccessful = true;
	}

	@Override
	public void run() {
		super.run();
		if (listOfItems == null || listOfItems.size() == 0) {
			getOnCollectingCompletedListener().onCollectingCompleted(false);
			return;
		}

		// The count is set before any child starts, so a child that finishes early cannot see zero
		// and fire the outer callback too soon; with three collectors it goes 3, 2, 1, 0.
		amountOfExecutedTasks = listOfItems.size();
		for (IDataCollector dataCollector : listOfItems) {
			AsyncDataCollectorTask task = new AsyncDataCollectorTask(this);
			task.runAsync(dataCollector);
		}
	}

	@Override
	public synchronized void onCollectingCompleted(boolean success) {
		Logger.log(DataCollectorTask.class.getName(), LogLevel.INFO,
				"Collector completed");
		// Only a failure writes the flag, so one false result sticks whatever order the callbacks
		// arrive in.
		if (!success) {
			allTasksSuccessful = success;
		}
		if (amountOfExecutedTasks > 0) {
			amountOfExecutedTasks--;
		}
		Logger.log(DataCollectorTask.class.getName(), LogLevel.INFO,
				String.format("%s Collector remaining", amountOfExecutedTasks));
		// Reached on the last child's report, so the outer listener is called once with the
		// combined flag.
		if (amountOfExecutedTasks <= 0) {
			OnCollectingCompletedListener callback = getOnCollectingCompletedListener();
			callback.onCollectingCompleted(allTasksSuccessful);
		}
	}
}
