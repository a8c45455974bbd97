/*
 * ACP helpers behind PAMIntegrationServlet: disabling, and the ACP tab's view model.
 */
package com.calvodex.pam360.integration;

import com.calvodex.pam360.PAMIntegrationUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ACPIntegrationUtil
{
	public static JSONObject disableACPIntegration(HttpServletRequest request) throws Exception
	{
		return PAMIntegrationUtil.removeIntegration("ACP");
	}

	/** The tab's layout, whether ACP is enabled and, when it is, its settings with the tokens hidden. */
	public static JSONObject getACPTabViewJson(HttpServletRequest request) throws Exception
	{
		JSONObject details = PAMIntegrationUtil.getDetailsWithTokensHidden("ACP");
		return new JSONObject().put("layoutName", "components/acp-integration-tab").put("ISAPPENABLED", details != null).put("DETAILS", details);
	}
}
