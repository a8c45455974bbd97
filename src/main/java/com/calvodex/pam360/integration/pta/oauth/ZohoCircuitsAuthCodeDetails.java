/*
 * Exchanges the authorization code for tokens.
 */
package com.calvodex.pam360.integration.pta.oauth;

public class ZohoCircuitsAuthCodeDetails {}
