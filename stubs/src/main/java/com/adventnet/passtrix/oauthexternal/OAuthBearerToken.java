/*
 * Stand-in for the host platform: an OAuth bearer token. A is the app's authorization details, B
 * the token endpoint's answer, C and D what the host's token flow sends and gets back besides.
 */
package com.adventnet.passtrix.oauthexternal;

public class OAuthBearerToken<A, B, C, D> {
    private final AccessToken accessToken;

    public OAuthBearerToken(String tokenValue) {
        this.accessToken = new AccessToken(tokenValue);
    }

    public AccessToken getAccessToken() {
        return accessToken;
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
