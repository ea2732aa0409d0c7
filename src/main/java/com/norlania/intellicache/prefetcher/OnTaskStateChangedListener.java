/*
 * Callback for when a Loader prefetch thread ends, however it ended.
 */
package com.norlania.intellicache.prefetcher;

public interface OnTaskStateChangedListener
{
	public void onPreloadTaskFinished(Loader task);
}
