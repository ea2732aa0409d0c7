package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo;

import de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.AbsAsyncTask;

/**
 * Asynchronous task for handling a shared video link. All given link
 * resolvers are executed in parallel.
 *
 */
public class LinkResolverTask extends AbsAsyncTask<SocialNetworkLinkResolver>
		implements OnLinkResolvedListener {

	private final Object SYNC_LOCK = new Object();

	private int linksResolved = 0;
	private int maxLinkResolver = 0;
	private boolean completed = false;

	// listener of the parent
	private OnLinkResolvedListener listener;

	public LinkResolverTask(OnLinkResolvedListener listener) {
		super();
		this.listener = listener;
	}

	public void run() {

		super.run();

		if (listOfItems == null || listOfItems.size() == 0) {
			listener.onLinkResolved(false, null, null);
			return;
		}

		// This is set before any resolver starts, so the last callback can be recognised.
		maxLinkResolver = listOfItems.size();

		// run all threaded link resolver
		for (SocialNetworkLinkResolver task : listOfItems) {
			task.setOnLinkResolvedListener(this);
			task.resolveAsynchronously();
		}

	}

	// called by each resolver; forwards the first success or the last result
	@Override
	public synchronized void onLinkResolved(boolean success, String url,
			String title) {
		// Callbacks arrive on the resolver threads. The parent listener is called exactly once:
		// with the first success, or with the last result if none succeeded. Later callbacks are
		// only counted.
		synchronized (SYNC_LOCK) {
			linksResolved++;

			if (!completed)
				if (success || linksResolved == maxLinkResolver) {
					completed = true;
					listener.onLinkResolved(success, url, title);
				}

		}
	}

}
