/*
 * Tracks one Loader thread per base URL. startPreloadJob starts a thread only if none is
 * registered for that URL, and the cancel methods signal running loaders. Each loader's finish
 * callback removes its entry and relays the event to an optional outer listener on the main
 * thread.
 */
package com.norlania.intellicache.prefetcher;

import android.os.Handler;
import android.os.Looper;

import com.norlania.intellicache.db.Cache;

import java.util.Collection;
import java.util.HashMap;

public class Prefetcher implements OnTaskStateChangedListener
{
	private Cache cache;
	private String cacheDir;
	private OnTaskStateChangedListener onTaskStateChangedListener;
	/**
	 * One running loader per base URL; an entry is removed only when its loader reports finished.
	 * Loader threads remove entries, so every use of the map is synchronized on this Prefetcher.
	 */
	private HashMap<String, Loader> tasks = new HashMap<String, Loader>();
	private Handler handler;

	public Prefetcher(String cacheDir, Cache cache, OnTaskStateChangedListener onTaskStateChangedListener)
	{
		this.cacheDir = cacheDir;
		this.cache = cache;
		this.onTaskStateChangedListener = onTaskStateChangedListener;
		handler = new Handler(Looper.getMainLooper());
	}

	public Prefetcher(String cacheDir, Cache cache)
	{
		this(cacheDir, cache, null);
	}

	public void setOnTaskStateChangedListener(OnTaskStateChangedListener listener)
	{
		onTaskStateChangedListener = listener;
	}

	/**
	 * A Loader object is built even when a job already exists, but it is then dropped unstarted,
	 * so a second call for a running URL does nothing.
	 */
	public synchronized void startPreloadJob(final String baseUrl)
	{
		final Loader loader = new Loader(cache, cacheDir, baseUrl, this);
		if (!tasks.containsKey(baseUrl))
		{
			tasks.put(baseUrl, loader);
			loader.start();
		}
	}

	/**
	 * Queries the cache without taking the Prefetcher lock, bracketing the query with bind and
	 * release.
	 */
	public boolean isAlreadyPrefetched(String baseUrl)
	{
		boolean result = false;
		cache.bind();
		result = cache.isFullyPrefetched(baseUrl);
		cache.release();
		return result;
	}

	public synchronized boolean isPreloadJobRunning(final String baseUrl)
	{
		return tasks.containsKey(baseUrl);
	}

	/**
	 * Cancelling leaves the entry in place. It is removed only once the loader's run reports back,
	 * so isPreloadJobRunning stays true until then.
	 */
	public synchronized void cancelPreloadJob(String baseUrl)
	{
		if (tasks.containsKey(baseUrl))
		{
			Loader loader = tasks.get(baseUrl);
			loader.cancel();
		}
	}

	public synchronized void cancelAll()
	{
		final Collection<Loader> values = tasks.values();
		for (Loader loader : values)
		{
			loader.cancel();
		}
	}

	/**
	 * Called on the loader's own thread. The relay is posted to the main looper so the outer
	 * listener runs on the UI thread, and onTaskStateChangedListener is read when the post runs,
	 * not when it is posted.
	 */
	@Override
	public synchronized void onPreloadTaskFinished(final Loader loader)
	{
		if (tasks.containsKey(loader.getBaseUrl()))
			tasks.remove(loader.getBaseUrl());

		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				if (onTaskStateChangedListener != null)
					onTaskStateChangedListener.onPreloadTaskFinished(loader);
			}
		});
	}
}
