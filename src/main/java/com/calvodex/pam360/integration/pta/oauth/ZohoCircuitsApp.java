/*
 * The OAuth app registered for the automation service.
 */
package com.calvodex.pam360.integration.pta.oauth;

public class ZohoCircuitsApp {
	public String getClientId() {
		throw new UnsupportedOperationException("issue 3");
	}

	public String getClientSecret() {
		throw new UnsupportedOperationException("issue 3");
	}
}
