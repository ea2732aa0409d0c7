/*
 * Starts an AsyncTask with no arguments on the shared thread pool, so several tasks can run in
 * parallel.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.util;

import android.os.AsyncTask;

public class TaskUtil {

	/**
	 * Runs the task on AsyncTask's thread pool, so it doesn't wait behind other tasks on the
	 * serial executor.
	 */
	public static void runTaskAsync(AsyncTask<Object, ?, ?> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
