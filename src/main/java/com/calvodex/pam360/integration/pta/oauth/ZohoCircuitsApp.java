/*
 * The OAuth app registered for the automation service: its client credentials, its region (from
 * the app's extra data, {"regionCode":"us"}) and, once authorized, its refresh token.
 */
package com.calvodex.pam360.integration.pta.oauth;

import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.calvodex.pam360.integration.pta.QntrlConnector;
import com.calvodex.pam360.integration.pta.Region;

import org.json.JSONObject;

public class ZohoCircuitsApp {
	private final String clientId;
	private final String clientSecret;
	private final Region region;
	private final String refreshToken;

	public ZohoCircuitsApp(JSONObject appDetails) {
		this.clientId = appDetails.getString("CLIENTID");
		this.clientSecret = appDetails.getString("CLIENTSECRET");
		this.region = Region.getRegionFromCode(new JSONObject(appDetails.getString("EXTRADATA")).getString("regionCode"));
		this.refreshToken = appDetails.optString("REFRESHTOKEN", null);
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public Region getRegion() {
		return region;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	/** Asks the region's accounts token endpoint for a grant; the grant's own field is given as name and value. */
	public JSONObject requestToken(String grantType, String name, String value) throws Exception {
		return QntrlConnector.call("POST", region.getAccountsDomain() + "/oauth/token", null, "grant_type", grantType, name, value,
				"client_id", clientId, "client_secret", clientSecret,
				"redirect_uri", OAuthAppUtils.getRedirectURLForOAuth("ZohoCircuits", "PAM360"));
	}
}
