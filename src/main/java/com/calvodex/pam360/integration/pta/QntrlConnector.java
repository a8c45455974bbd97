/*
 * Calls of the automation service over HTTP, at the stored app's API domain, with an access token
 * from ZohoCircuitsBearerToken or the one handed in. An answer that is not 2xx is thrown.
 */
package com.calvodex.pam360.integration.pta;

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
