/*
 * The regions the automation service is offered in.
 */
package com.calvodex.pam360.integration.pta;

import org.json.JSONArray;

public enum Region {
	GLOBAL;
	public static Region getRegionFromCode(String code) {
		throw new UnsupportedOperationException("issue 3");
	}

	public String getAccountsDomain() {
		throw new UnsupportedOperationException("issue 3");
	}

	public static JSONArray getRegionsForClient() {
		throw new UnsupportedOperationException("issue 3");
	}
}
