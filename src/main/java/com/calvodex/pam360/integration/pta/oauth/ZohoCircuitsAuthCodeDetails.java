/*
 * The authorization code that the accounts server's redirect brings back, and its exchange for
 * the access and refresh tokens of the stored app.
 */
package com.calvodex.pam360.integration.pta.oauth;

import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;

import org.json.JSONObject;

public class ZohoCircuitsAuthCodeDetails {
	private final String authCode;

	public ZohoCircuitsAuthCodeDetails(String authCode) {
		this.authCode = authCode;
	}

	/** The token endpoint's answer: access_token, refresh_token, expires_in. */
	public JSONObject exchange() throws Exception {
		return ZohoCircuitIntegrationUtils.getAppDetails("ZohoCircuits").requestToken("authorization_code", "code", authCode);
	}
}
