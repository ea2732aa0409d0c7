package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook.callbacks;

/**
 * This listener will be called after the Facebook Feed is collected from the
 * user.
 */
public interface OnFacebookFeedCollectedListener {
    /**
     * @param success
     *          true if collecting was finished successful
     * @param amountOfPostsCollected
     *          The number of posts collected
     */
    void onNewsFeedCompleted(boolean success, int amountOfPostsCollected);
}
