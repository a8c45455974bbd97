/*
 * Checks the app configuration path: saving client details for a region, OAuth authorization and
 * token use, the configure and user views, switching the integration off and on, and views that
 * only name a layout. authorize() runs the authorization callback, and its flag decides whether
 * the state passes or is refused. Tokens stored by a passing callback are then tried against the
 * service's org listing.
 */
package com.calvodex.pam360.integration.pta;

import static com.calvodex.pam360.PTATestSupport.authorize;
import static com.calvodex.pam360.PTATestSupport.request;
import static com.calvodex.pam360.PTATestSupport.service;
import static com.calvodex.pam360.PTATestSupport.sql;
import static com.calvodex.pam360.PTATestSupport.value;
import static com.calvodex.pam360.PTATestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsBearerToken;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConfigurationTest {
    @Test
    void saveAppDetailsAnswersTheRegionsAccountsDomain() throws Exception {
        // The pta.region.domain property is cleared for the test and put back afterwards, so the
        // answered domain comes from the region alone. A property that was unset before stays
        // unset.
        String domain = System.clearProperty("pta.region.domain");
        try {
            JSONObject saved = PTAWebAPIRequestMethods.saveZohoCircuitsAppDetails(request("admin", "clientId", "c", "clientSecret", "s", "region", "eu"));
            assertTrue(saved.getBoolean("isSuccess"));
            assertEquals("https://accounts.zoho.eu", saved.getString("accountsDomain"));
            // An unknown region fails with a generic message.
            saved = PTAWebAPIRequestMethods.saveZohoCircuitsAppDetails(request("admin", "clientId", "c", "clientSecret", "s", "region", "mars"));
            assertFalse(saved.getBoolean("isSuccess"));
            assertEquals("Failed to create integration", saved.getString("message"));
        } finally {
            if (domain != null) {
                System.setProperty("pta.region.domain", domain);
            }
        }
    }

    @Test
    void authorizationStoresTheTokensWhichTheServiceAccepts() throws Exception {
        // A 200 callback stores a refresh token. The access token it yields is accepted by the
        // service, while a token the service never issued makes the call throw.
        assertEquals(200, authorize(true).getStatus());
        assertNotNull(value("SELECT REFRESHTOKEN FROM Ptrx_OAuthApps WHERE APPNAME='ZohoCircuits'"));
        String token = ZohoCircuitsBearerToken.getToken().getAccessToken().getTokenValue();
        String orgs = service().url() + "/api/v1/orgs";
        assertEquals("pamorg", QntrlConnector.call("GET", orgs, token).getJSONArray("orgs").getJSONObject(0).getString("name"));
        assertThrows(Exception.class, () -> QntrlConnector.call("GET", orgs, "not-issued"));
    }

    @Test
    void aForgedStateIsRefusedAndStoresNothing() throws Exception {
        // A refused state gets 400 and stores no refresh token, so asking for a token afterwards
        // throws IllegalStateException.
        assertEquals(400, authorize(false).getStatus());
        assertNull(value("SELECT REFRESHTOKEN FROM Ptrx_OAuthApps WHERE APPNAME='ZohoCircuits'"));
        assertThrows(IllegalStateException.class, ZohoCircuitsBearerToken::getToken);
    }

    @Test
    void configureViewsFollowTheStoredAppAndTheUsersRole() throws Exception {
        service();
        // With the app row deleted, the model is disabled, with an empty client id, no qntrlData,
        // four regions and a state value for the next authorization.
        sql("DELETE FROM Ptrx_OAuthApps");
        JSONObject model = view("ZohoCircuitsConfigureView", request("admin"));
        assertFalse(model.getBoolean("ISAPPENABLED"));
        assertEquals("", model.getString("CLIENTID"));
        assertFalse(model.has("qntrlData"));
        assertEquals(4, model.getJSONArray("REGIONS").length());
        assertNotNull(model.getString("AUTHCODESTATE"));

        // Once details are saved and orgName is cached, the model is enabled and carries the
        // secret back, and qntrlData points at the service's URL. Admin gets the manage role on
        // the process tab and operator does not.
        PTAWebAPIRequestMethods.saveZohoCircuitsAppDetails(request("admin", "clientId", "cid", "clientSecret", "sec", "region", "in"));
        QntrlDataCache.getInstance().put("orgName", "pamorg");
        model = view("ZohoCircuitsConfigureView", request("admin"));
        assertTrue(model.getBoolean("ISAPPENABLED"));
        assertEquals("sec", model.getString("CLIENTSECRET"));
        assertTrue(model.getJSONObject("processTabModel").getBoolean("isManagePTARole"));
        assertEquals("pamorg", model.getJSONObject("qntrlData").getString("orgName"));
        assertEquals(service().url(), model.getJSONObject("qntrlData").getString("qntrlAPIDomain"));
        assertEquals("components/pta-config-bridge-tab",
                model.getJSONObject("configTabModel").getJSONObject("bridgeListModel").getString("layoutName"));
        assertFalse(view("ZohoCircuitsConfigureView", request("operator")).getJSONObject("processTabModel").getBoolean("isManagePTARole"));
        assertEquals("cid", view("ZohoCircuitConfigureDialogView", request("admin")).getString("CLIENTID"));
        assertEquals("pamorg", view("ZohoCircuitsUserView", request("operator")).getJSONObject("qntrlData").getString("orgName"));
    }

    @Test
    void disablingAndEnablingSwitchTheAppStatus() throws Exception {
        PTAWebAPIRequestMethods.saveZohoCircuitsAppDetails(request("admin", "clientId", "cid", "clientSecret", "sec", "region", "us"));
        // Disabling drops the process tab from the user view. Enabling turns the configure view's
        // flag back on.
        assertTrue(PTAWebAPIRequestMethods.disablePTAIntegration(request("admin")).getBoolean("IS_SUCCESS"));
        JSONObject model = view("ZohoCircuitsUserView", request("admin"));
        assertFalse(model.getBoolean("ISAPPENABLED"));
        assertFalse(model.has("processTabModel"));
        assertTrue(PTAWebAPIRequestMethods.enablePTAIntegration(request("admin")).getBoolean("IS_SUCCESS"));
        assertTrue(view("ZohoCircuitsConfigureView", request("admin")).getBoolean("ISAPPENABLED"));
    }

    @Test
    void staticViewsAnswerTheirLayouts() throws Exception {
        // Each of these views answers only its component layout.
        assertEquals("components/zoho-circuits-bridge-config", view("ZohoCircuitsBridgeConfig", request("admin")).getString("layoutName"));
        assertEquals("components/zoho-circuits-audit", view("ZohoCircuitsAuditView", request("admin")).getString("layoutName"));
        assertEquals("components/pta-bridge-url-update", view("UpdatePAMURLInBridge", request("admin")).getString("layoutName"));
    }
}
