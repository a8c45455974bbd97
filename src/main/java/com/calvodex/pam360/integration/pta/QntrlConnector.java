/*
 * Calls of the automation service.
 */
package com.calvodex.pam360.integration.pta;

import org.json.JSONObject;

public class QntrlConnector {
	public static JSONObject getBridgeInfo(String orgName, String workspaceId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public static JSONObject disableBridge(String orgName, String workspaceId, String bridgeId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public static JSONObject executeCommandForBridge(String orgName, String bridgeId, String command) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public static JSONObject deleteQntrlBridge(String orgName, String bridgeId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}

	public static JSONObject upgradeQntrlBridge(String orgName, String workspaceId, String accessToken, Long bridgeId) throws Exception {
		throw new UnsupportedOperationException("issue 6");
	}
}
