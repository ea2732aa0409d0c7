package de.tudarmstadt.ps.mobilesocialprefetcher.service.collecting.youtube.callbacks;

/**The callback which is called if an invalid access token was used.*/
public interface OnInvalidCredentialsListener {

    /**This will be called if the access token is not valid anymore.
     * @return a new access token to use for the next request.
     */
    String onNewAccessTokenRequested(String token);
}
