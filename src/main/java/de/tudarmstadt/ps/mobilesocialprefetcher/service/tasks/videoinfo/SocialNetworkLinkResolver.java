/*
 * Base class for link resolvers that each run on their own thread. The shown subclasses call
 * listener in run without a null check, so set it before resolveAsynchronously.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo;

/**
 * Base class for threaded link resolvers.
 *
 */
public abstract class SocialNetworkLinkResolver extends Thread {
	protected String url = "";
	protected OnLinkResolvedListener listener;

	public SocialNetworkLinkResolver(String SocialNetworklinkToOfficialVideo) {
		url = SocialNetworklinkToOfficialVideo;
	}

	public void setOnLinkResolvedListener(OnLinkResolvedListener listener) {
		this.listener = listener;
	}

	public abstract void resolveAsynchronously();

	public abstract String resolveSynchrononusly();

}
