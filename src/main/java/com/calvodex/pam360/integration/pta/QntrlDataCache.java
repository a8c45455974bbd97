/*
 * Values of the automation service kept for this server.
 */
package com.calvodex.pam360.integration.pta;

public class QntrlDataCache {
	public static QntrlDataCache getInstance() {
		throw new UnsupportedOperationException("issue 3");
	}

	public Object get(String key) throws Exception {
		throw new UnsupportedOperationException("issue 3");
	}

	public String getString(String key) throws Exception {
		throw new UnsupportedOperationException("issue 3");
	}
}
