/*
 * Listener told either of an authorization with its code, or of refusal.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.oauth;

public interface OnAuthListener {

    void onAuthorized(String code);

    void onRefused();

}
