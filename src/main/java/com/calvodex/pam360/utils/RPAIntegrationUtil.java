/*
 * RPA and Cortex helpers behind the integration servlet.
 */
package com.calvodex.pam360.utils;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class RPAIntegrationUtil {
	public static JSONObject automationAnywhereAddUser(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject automationAnywhereDeleteUser(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject enableRPAIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject disableRPAIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject isRPAUserNameExists(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject isRPAHostNameExists(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject enableCortexIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}

	public static JSONObject disableCortexIntegration(HttpServletRequest request) throws Exception {
		throw new UnsupportedOperationException("issue 7");
	}
}
