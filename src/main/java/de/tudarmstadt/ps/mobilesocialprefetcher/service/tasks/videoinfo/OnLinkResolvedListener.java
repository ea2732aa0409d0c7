package de.tudarmstadt.ps.mobilesocialprefetcher.service.tasks.videoinfo;

/**
 * Callback for the result of a link resolver.
 *
 */
public interface OnLinkResolvedListener {
	/**
	 * url and title may be null, e.g. when no resolver was given.
	 */
	void onLinkResolved(boolean success, String url, String title);
}
