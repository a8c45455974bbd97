/*
 * Stand-in for the host platform: an OAuth bearer token. A is the app's authorization details, B
 * the token endpoint's answer, C and D what the host's token flow sends and gets back besides.
 */
package com.adventnet.passtrix.oauthexternal;

public class OAuthBearerToken<A, B, C, D> {
    private final AccessToken accessToken;
    private final B tokenResponse;

    public OAuthBearerToken(String tokenValue, B tokenResponse) {
        this.accessToken = new AccessToken(tokenValue);
        this.tokenResponse = tokenResponse;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public B getTokenResponse() {
        return tokenResponse;
    }

    public static class AccessToken {
        private final String tokenValue;

        AccessToken(String tokenValue) {
            this.tokenValue = tokenValue;
        }

        public String getTokenValue() {
            return tokenValue;
        }
    }
}
