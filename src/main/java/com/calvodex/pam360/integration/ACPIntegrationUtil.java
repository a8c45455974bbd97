/*
 * ACP helpers behind the integration servlet.
 */
package com.calvodex.pam360.integration;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ACPIntegrationUtil {
	public static JSONObject disableACPIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject getACPTabViewJson(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}
}
