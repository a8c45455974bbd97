/*
 * Checks the bridge administration calls of PTAWebAPIRequestMethods against the service that
 * bridges register with. Each assertion compares the local PAM_QntrlBridge and PAM_BridgeAPIKey
 * rows with the bridge records the service lists. Every test starts from two saved bridges: a
 * primary on version 1.0.0 and a non-primary on 2.1.0. Before they are saved, the bridge table and
 * the audit log are emptied and the app is authorized. Helpers register a bridge, find it in the
 * service's listing by URL, save it through the web API and read its stored key.
 */
package com.calvodex.pam360.integration.pta;

import static com.calvodex.pam360.PTATestSupport.audits;
import static com.calvodex.pam360.PTATestSupport.authorize;
import static com.calvodex.pam360.PTATestSupport.request;
import static com.calvodex.pam360.PTATestSupport.service;
import static com.calvodex.pam360.PTATestSupport.sql;
import static com.calvodex.pam360.PTATestSupport.standin;
import static com.calvodex.pam360.PTATestSupport.value;
import static com.calvodex.pam360.PTATestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.client.controller.ZohoCircuitsBridgeListController;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsBearerToken;
import com.calvodex.pam360.menuhandler.CircuitsListMenuHandler;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BridgesTest {
    /**
     * URL and ids of the two bridges made before each test. The ids are the ones the service
     * assigned, read back from its listing.
     */
    private String primaryURL;
    private long primary;
    private long second;

    /** Registers a bridge in the service, as a bridge registers itself, and answers its URL. */
    private static String register(String version) throws Exception {
        // Each registration gets a random host name, so bridge URLs do not collide within or
        // across runs.
        return service().registerBridge("https://" + UUID.randomUUID() + ".bridge:9443", version).getString("url");
    }

    /**
     * Scans the service's full bridge list for an exact URL match. It answers null when no bridge
     * has that URL, which the delete test relies on.
     */
    private static JSONObject inService(String url) throws Exception {
        JSONArray bridges = new JSONArray(standin("/standin/bridges"));
        for (int i = 0; i < bridges.length(); i++) {
            if (bridges.getJSONObject(i).getString("url").equals(url)) {
                return bridges.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * isPrimary is sent as a string. Passing null makes the save fail, as the first test expects.
     */
    private static boolean save(String url, String isPrimary) throws Exception {
        return PTAWebAPIRequestMethods.saveZohoCircuitsBridgeDetails(request("admin", "bridgeURL", url, "isPrimary", isPrimary)).getBoolean("isSuccess");
    }

    @BeforeEach
    void bridges() throws Exception {
        // Emptying both tables first keeps counts such as two bridges and two bridgeAdded audits
        // exact in each test. authorize(true) runs before the saves so they run with the app
        // authorized.
        sql("DELETE FROM PAM_QntrlBridge");
        sql("DELETE FROM Ptrx_Audit");
        authorize(true);
        primaryURL = register("1.0.0");
        assertTrue(save(primaryURL, "true"));
        // The service's id is later used as BRIDGEID in local queries, so the local row must carry
        // the same id.
        primary = Long.parseLong(inService(primaryURL).getString("id"));
        String secondURL = register("2.1.0");
        assertTrue(save(secondURL, "false"));
        second = Long.parseLong(inService(secondURL).getString("id"));
    }

    /**
     * Follows the bridge's CREDENTIALID to its key row. The cast expects APIKEY to come back as
     * text.
     */
    private static String key(long bridgeId) throws Exception {
        return (String) value("SELECT APIKEY FROM PAM_BridgeAPIKey k JOIN PAM_QntrlBridge b ON k.CREDENTIALID=b.CREDENTIALID WHERE BRIDGEID=?", bridgeId);
    }

    @Test
    void savingBridgesSetsUpTheWorkspaceAndHandsEachItsKey() throws Exception {
        QntrlDataCache cache = QntrlDataCache.getInstance();
        assertEquals("pamorg", cache.getString("orgName"));
        String token = ZohoCircuitsBearerToken.getToken().getAccessToken().getTokenValue();
        // The workspace id cached by the saves must exist at the service. It is read there
        // directly with a freshly fetched bearer token and must list two modules.
        JSONArray modules = QntrlConnector.call("GET", service().url() + "/api/v1/pamorg/workspaces/" + cache.getString("workspaceId") + "/modules",
                token).getJSONArray("modules");
        assertEquals(2, modules.length());
        assertEquals(true, value("SELECT ISPRIMARY FROM PAM_QntrlBridge WHERE BRIDGEID=?", primary));
        assertEquals(false, value("SELECT ISPRIMARY FROM PAM_QntrlBridge WHERE BRIDGEID=?", second));
        // The key stored locally must be the key the service received for the bridge, and the
        // bridge is given the local server's address as its PAM URL.
        assertEquals(key(primary), inService(primaryURL).getString("api_key"));
        assertEquals("http://127.0.0.1:8080", inService(primaryURL).getString("pam_url"));
        assertEquals(2, audits(PAMAuditConstants.bridgeAdded));
        // A third bridge with no primary flag and a URL the service never registered are both
        // refused, so the row count stays at two.
        assertFalse(save(register("2.1.0"), null));
        assertFalse(save("https://no.bridge", "false"));
        assertEquals(2L, value("SELECT COUNT(*) FROM PAM_QntrlBridge"));
        assertTrue(view("ZohoCircuitsConfigureView", request("admin")).getBoolean("ISBRIDGECONFIGURED"));
    }

    @Test
    void aRefusedSaveLeavesTheWorkspaceKeysAndPrimaryFlagsAsTheyWere() throws Exception {
        String workspaceId = QntrlDataCache.getInstance().getString("workspaceId");
        String key = key(primary);
        Object keys = value("SELECT COUNT(*) FROM PAM_BridgeAPIKey");
        // Saving an already-saved URL again, or an unknown one, fails. The refused save must not
        // rewrite the workspace id, replace or add keys, or clear the primary flag.
        assertFalse(save(primaryURL, "true"));
        assertFalse(save("https://no.bridge", "true"));
        assertEquals(workspaceId, QntrlDataCache.getInstance().getString("workspaceId"));
        assertEquals(key, key(primary));
        assertEquals(key, inService(primaryURL).getString("api_key"));
        assertEquals(keys, value("SELECT COUNT(*) FROM PAM_BridgeAPIKey"));
        assertEquals(true, value("SELECT ISPRIMARY FROM PAM_QntrlBridge WHERE BRIDGEID=?", primary));
    }

    @Test
    void theListViewFillsTheStatusesThatTheMenuRowsShow() throws Exception {
        // Rendering the list view fills the controller's static latestBridgeVersion and
        // bridgeStatusMap. The menu handler below reads those statics, so the view has to render
        // first.
        view(new ZohoCircuitsBridgeListController(), "QntrlBridgeList", request("admin"));
        assertEquals("2.1.0", ZohoCircuitsBridgeListController.latestBridgeVersion);
        assertEquals("Running", ZohoCircuitsBridgeListController.bridgeStatusMap.get(primary));
        CircuitsListMenuHandler handler = new CircuitsListMenuHandler();
        ViewContext context = new ViewContext("QntrlBridgeList", request("admin"));
        assertEquals("Running", handler.getExtraOptions("BridgeListStatusMenuItem", context,
                new TransformerContext(Map.of("BRIDGEID", primary))).getString("bridgeStatus"));
        // A BRIDGEID that is not in the status map shows as Unknown.
        assertEquals("Unknown", handler.getExtraOptions("BridgeListStatusMenuItem", context,
                new TransformerContext(Map.of("BRIDGEID", -1L))).getString("bridgeStatus"));
        assertEquals("userViewAction", handler.getExtraOptions("BridgeListActionsMenuItem", context,
                new TransformerContext(Map.of("BRIDGEID", primary))).getString("action"));
    }

    @Test
    void tableActionsMarkOnlyThePrimaryBridge() throws Exception {
        JSONArray actions = PTAWebAPIRequestMethods.getBridgeTableActionsList(request("admin", "BRIDGEID", "" + primary));
        // Each bridge row gets four actions. The third carries isPrimaryBridge, which is true for
        // the primary bridge and false for the second one.
        assertEquals(4, actions.length());
        assertTrue(actions.getJSONObject(2).getBoolean("isPrimaryBridge"));
        assertFalse(PTAWebAPIRequestMethods.getBridgeTableActionsList(request("admin", "BRIDGEID", "" + second)).getJSONObject(2).getBoolean("isPrimaryBridge"));
    }

    @Test
    void aRegeneratedKeyIsStoredAndHandedToTheBridgeUnlessTheServiceRefuses() throws Exception {
        String before = key(primary);
        // A successful regeneration changes the stored key, hands the new one to the bridge and
        // logs one success audit.
        assertTrue(PTAWebAPIRequestMethods.regenerateAPIKey(request("admin", "bridgeId", "" + primary)).getBoolean("IS_SUCCESS"));
        assertNotEquals(before, key(primary));
        assertEquals(key(primary), inService(primaryURL).getString("api_key"));
        assertEquals(1, audits(PAMAuditConstants.regenerateBridgeAPIKeySuccess));

        // After the bridge is disabled at the service, regeneration fails. The stored key stays as
        // it was and one failure audit is logged.
        assertTrue(PTAWebAPIRequestMethods.disableBridge(request("admin", "bridgeId", "" + primary)).getBoolean("IS_SUCCESS"));
        assertFalse(inService(primaryURL).getBoolean("enabled"));
        before = key(primary);
        assertFalse(PTAWebAPIRequestMethods.regenerateAPIKey(request("admin", "bridgeId", "" + primary)).getBoolean("IS_SUCCESS"));
        assertEquals(before, key(primary));
        assertEquals(1, audits(PAMAuditConstants.regenerateBridgeAPIKeyFailure));
    }

    @Test
    void anUpgradeBringsTheBridgeToTheLatestVersion() throws Exception {
        // The list view renders first so that latestBridgeVersion is 2.1.0. The primary on 1.0.0
        // then needs an upgrade, and after the upgrade and a fresh render it no longer does.
        view(new ZohoCircuitsBridgeListController(), "QntrlBridgeList", request("admin"));
        assertTrue(view("UpgradeQntrlBridge", request("admin", "bridgeId", "" + primary)).getBoolean("UPGRADEREQUIRED"));
        assertTrue(PTAWebAPIRequestMethods.upgradeQntrlBridge(request("admin", "bridgeId", "" + primary)).getBoolean("IS_SUCCESS"));
        assertEquals("2.1.0", inService(primaryURL).getString("version"));
        assertEquals(1, audits(PAMAuditConstants.bridgeUpgradeSuccess));
        view(new ZohoCircuitsBridgeListController(), "QntrlBridgeList", request("admin"));
        assertFalse(view("UpgradeQntrlBridge", request("admin", "bridgeId", "" + primary)).getBoolean("UPGRADEREQUIRED"));
    }

    @Test
    void primaryFlagPAMURLAndHostnamesAreKept() throws Exception {
        // Making the second bridge primary leaves exactly one primary row, and that row is the
        // second bridge.
        assertTrue(PTAWebAPIRequestMethods.setBridgeAsPrimary(request("admin", "bridgeId", "" + second)).getBoolean("IS_SUCCESS"));
        assertEquals(1L, value("SELECT COUNT(*) FROM PAM_QntrlBridge WHERE ISPRIMARY"));
        assertEquals(true, value("SELECT ISPRIMARY FROM PAM_QntrlBridge WHERE BRIDGEID=?", second));
        // The new PAM URL reaches the bridges: the primary's record at the service shows it.
        assertTrue(PTAWebAPIRequestMethods.updatePAMURLInBridge(request("admin", "pamURL", "https://pam.example:8282")).getBoolean("IS_SUCCESS"));
        assertEquals("https://pam.example:8282", inService(primaryURL).getString("pam_url"));
        // A bridge with no allowed hostnames answers an empty CSV. After db1,db2 are allowed, it
        // answers that same CSV.
        assertEquals("", view("QntrlBridgeHostnameRestriction", request("admin", "bridgeId", "" + second)).getString("HOSTNAMECSV"));
        assertTrue(PTAWebAPIRequestMethods.allowBridgeHostnames(request("admin", "bridgeId", "" + second, "hostNamesCSV", "db1,db2")).getBoolean("IS_SUCCESS"));
        assertEquals("db1,db2", view("QntrlBridgeHostnameRestriction", request("admin", "bridgeId", "" + second)).getString("HOSTNAMECSV"));
        assertEquals("" + second, view("RegenerateQntrlBridgeAPIKey", request("admin", "bridgeId", "" + second)).getString("BRIDGEID"));
    }

    @Test
    void onlyABridgeThatThisServerDoesNotHoldIsDeleted() throws Exception {
        // A bridge saved on this server is refused with a message. A bridge that is only
        // registered at the service is deleted there and drops out of its listing.
        JSONObject refused = PTAWebAPIRequestMethods.deleteQntrlBridge(request("admin", "bridgeURL", primaryURL));
        assertEquals("A bridge registered with this server cannot be deleted", refused.getString("MESSAGE"));
        String loose = register("2.1.0");
        assertTrue(PTAWebAPIRequestMethods.deleteQntrlBridge(request("admin", "bridgeURL", loose)).getBoolean("IS_SUCCESS"));
        assertEquals(null, inService(loose));
    }
}
