/*
 * Signs the user in to YouTube through a web view with read-only scope. onCreate loads the
 * authorization URL; the web view client catches the redirect and passes its code on. A present
 * code is exchanged for tokens on a background thread, and the activity then finishes with them; a
 * missing code or a failed exchange finishes it as cancelled. The endpoint addresses can be
 * replaced through system properties.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.activities.youtube;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;

import de.tudarmstadt.ps.mobilesocialprefetcher.R;
import de.tudarmstadt.ps.mobilesocialprefetcher.activities.BaseActivity;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.LogLevel;
import de.tudarmstadt.ps.mobilesocialprefetcher.log.Logger;
import de.tudarmstadt.ps.mobilesocialprefetcher.oauth.Auth;
import de.tudarmstadt.ps.mobilesocialprefetcher.oauth.OnAuthCallBackListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.oauth.OnAuthListener;
import de.tudarmstadt.ps.mobilesocialprefetcher.oauth.Tokens;
import de.tudarmstadt.ps.mobilesocialprefetcher.oauth.TokensRetrievedListener;

import java.io.IOException;
import java.util.Collections;

/**
 * Web OAuth sign-in to YouTube. Shows Google's authorization page; the code it hands back is
 * exchanged for tokens at the token endpoint. Finishes with RESULT_OK and the Tokens under
 * {@link #EXTRA_TOKENS}, or with RESULT_CANCELED when the user refused or the exchange failed.
 */
public class AuthActivity extends BaseActivity implements OnAuthCallBackListener, OnAuthListener,
        TokensRetrievedListener {

    /**
     * Key of the Tokens extra in the result intent.
     */
    public static final String EXTRA_TOKENS = "de.tud.youtubemonitor.AuthActivity.EXTRA_TOKENS";

    /** The app's OAuth client as registered with Google. */
    public static final String CLIENT_ID = "socialmonitor.apps.googleusercontent.com";
    /**
     * Sent with the code in the token exchange.
     */
    public static final String CLIENT_SECRET = "socialmonitor-client-secret";

    /** Google redirects here after the user's decision; the web view stops at this address. */
    private static final String REDIRECT_URI = "http://localhost";

    /**
     * Grants read access only.
     */
    private static final String SCOPE = "https://www.googleapis.com/auth/youtube.readonly";

    private WebView webView;

    @Override
    protected String defineActionBarTitle() {
        return getString(R.string.youtube);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthWebViewClient(this));

        // Offline access type asks Google for a refresh token as well, so access can be renewed
        // without the user.
        String authorizationUrl = new GoogleAuthorizationCodeRequestUrl(
                System.getProperty("msp.google.auth.url", "https://accounts.google.com/o/oauth2/auth"),
                CLIENT_ID, REDIRECT_URI, Collections.singleton(SCOPE)).setAccessType("offline").build();
        webView.loadUrl(authorizationUrl);
    }

    /**
     * Hands the code of the redirect to the listener, or null when Google sent an error instead.
     */
    private static class AuthWebViewClient extends WebViewClient {

        private final OnAuthCallBackListener listener;

        AuthWebViewClient(OnAuthCallBackListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Catching the redirect here means the localhost address is never loaded; any other
            // address loads as usual when false is returned.
            if (url.startsWith(REDIRECT_URI)) {
                listener.onAuthCallback(Uri.parse(url).getQueryParameter("code"));
                return true;
            }
            return false;
        }
    }

    @Override
    public void onAuthCallback(String code) {
        if (code != null) {
            onAuthorized(code);
        } else {
            onRefused();
        }
    }

    @Override
    public void onAuthorized(final String code) {
        // The token request uses the network, so it runs off the UI thread.
        new AsyncTask<Void, Void, Tokens>() {
            @Override
            protected Tokens doInBackground(Void... params) {
                try {
                    GoogleTokenResponse response = new GoogleAuthorizationCodeTokenRequest(Auth.HTTP_TRANSPORT,
                            Auth.JSON_FACTORY,
                            System.getProperty("msp.google.token.url", "https://accounts.google.com/o/oauth2/token"),
                            CLIENT_ID, CLIENT_SECRET, code, REDIRECT_URI).execute();
                    return new Tokens(response.getAccessToken(), response.getRefreshToken(),
                            response.getExpiresInSeconds(), response.getTokenType());
                } catch (IOException e) {
                    Logger.log(AuthActivity.class.getName(), LogLevel.ERROR, e.toString());
                    // A failed exchange yields null, which onTokensRetrieved turns into a
                    // cancelled result.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Tokens tokens) {
                // onPostExecute runs on the UI thread, where setting the result and finishing are
                // allowed.
                onTokensRetrieved(tokens);
            }
        }.execute();
    }

    @Override
    public void onRefused() {
        // Finishes without data, so callers can rely on EXTRA_TOKENS only with RESULT_OK.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Null tokens mean the code could not be exchanged.
     */
    @Override
    public void onTokensRetrieved(Tokens tokens) {
        if (tokens == null) {
            onRefused();
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_TOKENS, tokens);
        setResult(RESULT_OK, data);
        finish();
    }
}
