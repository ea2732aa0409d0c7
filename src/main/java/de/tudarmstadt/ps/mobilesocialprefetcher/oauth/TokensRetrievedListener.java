/*
 * Callback handed a Tokens object once tokens have been retrieved.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.oauth;

public interface TokensRetrievedListener {

    void onTokensRetrieved(Tokens tokens);

}
