/*
 * An access token of the automation service, got by a refresh-token grant of the stored app at
 * its region's accounts domain.
 */
package com.calvodex.pam360.integration.pta.oauth;

import com.adventnet.passtrix.oauthexternal.OAuthBearerToken;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;

import org.json.JSONObject;

public class ZohoCircuitsBearerToken extends OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> {
	private ZohoCircuitsBearerToken(JSONObject tokenResponse) {
		super(tokenResponse.getString("access_token"));
	}

	/** Throws when the app is not stored or not yet authorized. */
	public static OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> getToken() throws Exception {
		ZohoCircuitsApp app = ZohoCircuitIntegrationUtils.getAppDetails("ZohoCircuits");
		if (app.getRefreshToken() == null) {
			throw new IllegalStateException("The privileged process integration is not authorized");
		}
		return new ZohoCircuitsBearerToken(app.requestToken("refresh_token", "refresh_token", app.getRefreshToken()));
	}
}
