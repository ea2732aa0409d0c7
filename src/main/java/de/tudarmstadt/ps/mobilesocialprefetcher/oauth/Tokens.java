/*
 * Immutable value object for the tokens of one sign-in. All fields are final and are set only by
 * the constructor. GetTokens builds one from the token endpoint's JSON. expiresIn is a duration,
 * not a point in time, so finding the moment of expiry needs the time the tokens were received.
 */
package de.tudarmstadt.ps.mobilesocialprefetcher.oauth;

import java.io.Serializable;

/**
 * The OAuth tokens for YouTube as the token endpoint returns them. Serializable, so it can travel
 * as an intent extra. expiresIn is the lifetime in seconds; refreshToken may be null, or the marker
 * "accountManager" for tokens got through GoogleAuthUtil.
 */
public class Tokens implements Serializable {

    /**
     * A fixed id keeps serialized instances readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String accessToken;
    private final String refreshToken;
    private final long expiresIn;
    private final String tokenType;

    public Tokens(String accessToken, String refreshToken, long expiresIn, String tokenType) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.tokenType = tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

}
