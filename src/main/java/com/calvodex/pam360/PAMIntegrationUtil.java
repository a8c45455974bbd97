/*
 * Helpers behind the integration servlet.
 */
package com.calvodex.pam360;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class PAMIntegrationUtil {
	public static JSONObject enableNexposeIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject disableVulnerabilityScannerIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject createNexposeMapping(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject deleteNexposeRowMapping(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject fetchNexposeDetails(HttpServletRequest request, String appName) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject saveNexposeAccountMapping(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject clearNexposeAccountMapping(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject configureSIEMIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject disableSIEMIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject enableELAIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject disableELAIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject enableADMPIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject disableADMPIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject getAdvancedAnalyticsLeftView(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject getAnalyticsPlusDetails(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject syncAnalyticsPlusReports(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject enableUEBAIntegartion(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject disableUEBAIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject enableACPIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject remoteDisableADSFIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject validateSIEMDetails(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}
}
