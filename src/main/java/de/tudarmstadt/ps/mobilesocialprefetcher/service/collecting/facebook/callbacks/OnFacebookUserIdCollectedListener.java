package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.facebook.callbacks;

/**
 * Provides a callback after the Facebook-User-Id was fetched from the user.
 */
public interface OnFacebookUserIdCollectedListener {
    /**
     * @param success
     *          true if collecting was finished successful
     * @param userId
     *          The fetched User Id
     */
    void onFacebookUserIdFetched(boolean success, String userId);
}
