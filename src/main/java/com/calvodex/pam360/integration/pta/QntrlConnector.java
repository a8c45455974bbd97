/*
 * Calls of the automation service over HTTP, at the stored app's API domain, with an access token
 * from ZohoCircuitsBearerToken or the one handed in. An answer that is not 2xx is thrown.
 */
package com.calvodex.pam360.integration.pta;

import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsBearerToken;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class QntrlConnector {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/** Sends the name, value pairs as a form, with the bearer token when one is given, and answers the JSON body. */
	public static JSONObject call(String method, String url, String accessToken, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.method(method, HttpRequest.BodyPublishers.ofString(body.toString()));
		if (accessToken != null) {
			request.header("Authorization", "Bearer " + accessToken);
		}
		HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() / 100 != 2) {
			throw new Exception("Automation service answered " + response.statusCode() + ": " + response.body());
		}
		return new JSONObject(response.body());
	}

	/** The address of the org's part of the service's API. */
	private static String api(String orgName) throws Exception {
		return ZohoCircuitIntegrationUtils.getQntrlAPIDomain() + "/api/v1/" + orgName;
	}

	/** Runs the circuit with the input in the workspace, and answers the new execution's id. */
	public static String executeCircuit(String orgName, String workspaceId, String accessToken, String circuitId, String inputJSON)
			throws Exception {
		return call("POST", api(orgName) + "/workspaces/" + workspaceId + "/circuits/" + circuitId + "/executions", accessToken,
				"input", inputJSON).getString("execution_id");
	}

	/** An access token of the stored app, from a refresh-token grant. */
	public static String token() throws Exception {
		return ZohoCircuitsBearerToken.getToken().getAccessToken().getTokenValue();
	}

	private static String bridge(String orgName, String workspaceId, Object bridgeId) throws Exception {
		return api(orgName) + "/workspaces/" + workspaceId + "/bridges/" + bridgeId;
	}

	/** The first org of the account that authorized the app: {"id","name"}. */
	public static JSONObject getOrganization(String accessToken) throws Exception {
		return call("GET", ZohoCircuitIntegrationUtils.getQntrlAPIDomain() + "/api/v1/orgs", accessToken).getJSONArray("orgs").getJSONObject(0);
	}

	public static String createWorkspace(String orgName, String accessToken, String name) throws Exception {
		return call("POST", api(orgName) + "/workspaces", accessToken, "name", name).getString("id");
	}

	public static String createCustomModule(String orgName, String workspaceId, String accessToken, String name) throws Exception {
		return call("POST", api(orgName) + "/workspaces/" + workspaceId + "/modules", accessToken, "name", name).getString("id");
	}

	/** The org's bridges, {"bridges":[{"id","url","version","status","enabled"}],"latest_version"}. */
	public static JSONObject getBridgeInfo(String orgName, String workspaceId) throws Exception {
		return call("GET", api(orgName) + "/workspaces/" + workspaceId + "/bridges", token());
	}

	/** Hands the bridge its settings, as name, value pairs: api_key, the key it calls this server with, and pam_url. */
	public static JSONObject configureBridge(String orgName, String workspaceId, String accessToken, String bridgeId, String... settings)
			throws Exception {
		return call("POST", bridge(orgName, workspaceId, bridgeId) + "/configuration", accessToken, settings);
	}

	public static JSONObject disableBridge(String orgName, String workspaceId, String bridgeId) throws Exception {
		return call("POST", bridge(orgName, workspaceId, bridgeId) + "/disable", token());
	}

	public static JSONObject executeCommandForBridge(String orgName, String bridgeId, String command) throws Exception {
		return call("POST", api(orgName) + "/bridges/" + bridgeId + "/commands", token(), "command", command);
	}

	/** Answers {"is_deleted":true} once the bridge is gone; a running bridge is not deleted. */
	public static JSONObject deleteQntrlBridge(String orgName, String bridgeId) throws Exception {
		return call("DELETE", api(orgName) + "/bridges/" + bridgeId, token());
	}

	public static JSONObject upgradeQntrlBridge(String orgName, String workspaceId, String accessToken, Long bridgeId) throws Exception {
		return call("POST", bridge(orgName, workspaceId, bridgeId) + "/upgrade", accessToken);
	}
}
