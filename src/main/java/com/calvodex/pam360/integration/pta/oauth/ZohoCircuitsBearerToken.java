/*
 * The access token of the automation service.
 */
package com.calvodex.pam360.integration.pta.oauth;

import com.adventnet.passtrix.oauthexternal.OAuthBearerToken;
import org.json.JSONObject;

public class ZohoCircuitsBearerToken {
	public static OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> getToken() throws Exception {
		throw new UnsupportedOperationException("issue 3");
	}
}
