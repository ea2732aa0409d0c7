/*
 * Callback taking one code string when authentication calls back.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.oauth;

public interface OnAuthCallBackListener {

    void onAuthCallback(String code);

}
