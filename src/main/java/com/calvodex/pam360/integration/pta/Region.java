/*
 * The regions that the automation service is offered in, each with its public accounts (OAuth)
 * domain and API domain. The pta.region.domain setting, when given, replaces both domains of every
 * region, so that all calls go to that address instead.
 */
package com.calvodex.pam360.integration.pta;

import org.json.JSONArray;
import org.json.JSONObject;

public enum Region {
	US("us", "United States", "https://accounts.zoho.com", "https://coreapi.qntrl.com"),
	EU("eu", "Europe", "https://accounts.zoho.eu", "https://coreapi.qntrl.eu"),
	IN("in", "India", "https://accounts.zoho.in", "https://coreapi.qntrl.in"),
	AU("au", "Australia", "https://accounts.zoho.com.au", "https://coreapi.qntrl.com.au");

	private final String code;
	private final String displayName;
	private final String accountsDomain;
	private final String apiDomain;

	Region(String code, String displayName, String accountsDomain, String apiDomain) {
		this.code = code;
		this.displayName = displayName;
		this.accountsDomain = accountsDomain;
		this.apiDomain = apiDomain;
	}

	/** Throws IllegalArgumentException for a code of no region, null included. */
	public static Region getRegionFromCode(String code) {
		for (Region region : values()) {
			if (region.code.equals(code)) {
				return region;
			}
		}
		throw new IllegalArgumentException("Unknown region " + code);
	}

	public String getAccountsDomain() {
		return System.getProperty("pta.region.domain", accountsDomain);
	}

	public String getApiDomain() {
		return System.getProperty("pta.region.domain", apiDomain);
	}

	/** The regions as the configure page lists them: [{"value":code,"dispVal":name}, ...]. */
	public static JSONArray getRegionsForClient() {
		JSONArray regions = new JSONArray();
		for (Region region : values()) {
			regions.put(new JSONObject().put("value", region.code).put("dispVal", region.displayName));
		}
		return regions;
	}
}
