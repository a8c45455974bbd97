/*
 * Sends integration requests through PAMIntegrationServlet as admin POSTs, with requestType naming
 * the operation, then checks both the JSON reply and what ended up stored. A local scanner console
 * and analytics server, each started once on a free port, answer the outbound calls. The tests
 * share one database and its stored app rows, and only some of them clear their tables first.
 * Where a test needs to check persisted settings, it reads them back through
 * ExternalIntegrationUtil instead of trusting the reply.
 */
package com.calvodex.pam360.integration;

import static com.calvodex.pam360.PTATestSupport.get;
import static com.calvodex.pam360.PTATestSupport.request;
import static com.calvodex.pam360.PTATestSupport.sql;
import static com.calvodex.pam360.PTATestSupport.userId;
import static com.calvodex.pam360.PTATestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.utils.ExternalIntegrationUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.AnalyticsServer;
import standin.ScannerConsole;

class IntegrationsTest {
    private static ScannerConsole scanner;
    private static AnalyticsServer analytics;

    /**
     * Both servers are created with port 0, and port() reports the port actually bound, which the
     * tests then pass as the PORT parameter.
     */
    @BeforeAll
    static void servers() throws Exception {
        scanner = new ScannerConsole(0);
        analytics = new AnalyticsServer(0);
    }

    /**
     * setParameter replaces any requestType among the pairs. The reply body is parsed as JSON, so
     * a reply that is not JSON fails the test.
     */
    private static JSONObject call(String requestType, String... params) throws Exception {
        MockHttpServletRequest request = request("admin", params);
        request.setMethod("POST");
        request.setParameter("requestType", requestType);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new PAMIntegrationServlet().service(request, response);
        return new JSONObject(response.getContentAsString());
    }

    private static boolean success(String requestType, String... params) throws Exception {
        return call(requestType, params).getBoolean("isSuccess");
    }

    /**
     * Answers null when nothing is stored under the name; the disable checks rely on that.
     */
    private static JSONObject stored(String appName) throws Exception {
        return ExternalIntegrationUtil.getIntegrationAppDetailsAsJson(appName);
    }

    @Test
    void insightVMSitesAreMappedToResourcesAndAccounts() throws Exception {
        // db1's generated key becomes the RESOURCEID for account root, so only db1 has an account
        // and db2 has none.
        sql("DELETE FROM Ptrx_Resources");
        long db1 = sql("INSERT INTO Ptrx_Resources (RESOURCENAME, OWNERID) VALUES ('db1', ?)", userId("admin"));
        sql("INSERT INTO Ptrx_Resources (RESOURCENAME, OWNERID) VALUES ('db2', ?)", userId("admin"));
        sql("INSERT INTO Ptrx_Accounts (RESOURCEID, LOGINNAME) VALUES (?, 'root')", db1);
        // A PORT without host, protocol or token is refused; nothing is stored, and the details
        // request then answers an empty object.
        assertFalse(success("enableNexposeIntegration", "PORT", "1"));
        assertNull(stored("InsightVM"));
        assertTrue(call("getIntegrationDetails", "APPNAME", "InsightVM").isEmpty());
        assertTrue(success("enableNexposeIntegration", "HOSTNAME", "127.0.0.1", "PORT", "" + scanner.port(), "PROTOCOL", "http",
                "APPTOKEN", "scanner-api-key"));
        JSONObject details = call("getIntegrationDetails", "APPNAME", "InsightVM");
        // Both token fields come back masked with the same placeholder instead of the key that was
        // sent.
        assertEquals("--AUTH Token Available--", details.getString("APPTOKEN"));
        assertEquals("--AUTH Token Available--", details.getString("EXTERNALAPPTOKEN"));

        String first = "" + call("createNexposeMapping", "SITEID", "1", "RESOURCENAME", "db1").getLong("MAPPINGID");
        String second = "" + call("createNexposeMapping", "SITEID", "2", "RESOURCENAME", "db2").getLong("MAPPINGID");
        // Mapping a site to a resource that does not exist (db9) is refused.
        assertFalse(success("createNexposeMapping", "SITEID", "2", "RESOURCENAME", "db9"));
        assertTrue(success("saveNexposeAccountMapping", "MAPPINGID", first, "ACCOUNTNAME", "root"));
        // root belongs to db1 only, so attaching it to the mapping of db2 fails.
        assertFalse(success("saveNexposeAccountMapping", "MAPPINGID", second, "ACCOUNTNAME", "root"));
        JSONObject fetched = call("fetchNexposeDetails");
        // Index 1 is the second site that the scanner console lists.
        assertEquals("Branch office", fetched.getJSONArray("SITES").getJSONObject(1).getString("name"));
        assertEquals(2, fetched.getJSONArray("MAPPINGS").length());
        // Only the first mapping holds an account at this point.
        assertEquals(1L, value("SELECT COUNT(*) FROM PAM_NexposeMapping WHERE ACCOUNTID IS NOT NULL"));
        assertTrue(success("clearNexposeAccountMapping", "MAPPINGID", first));
        assertTrue(success("deleteNexposeRowMapping", "MAPPINGID", second));
        // Clearing keeps the mapping row but empties its account, while deleting removes the row;
        // the count checks both effects at once.
        assertEquals(0L, value("SELECT COUNT(*) FROM PAM_NexposeMapping WHERE ACCOUNTID IS NOT NULL OR MAPPINGID=" + second));
        assertTrue(success("disableVulnerabilityScannerIntegration", "APPNAME", "InsightVM"));
        assertNull(stored("InsightVM"));
        // Disabling also drops every remaining mapping, not just the stored settings.
        assertEquals(0L, value("SELECT COUNT(*) FROM PAM_NexposeMapping"));
    }

    @Test
    void aSIEMNameIsValidUntilConfigured() throws Exception {
        // A name passes validation only while no app is stored under it; after enabling, the same
        // name is refused.
        assertTrue(success("validateSyslogAppName", "APPNAME", "Syslog1"));
        assertTrue(success("enableSIEMIntegration", "APPNAME", "Syslog1", "HOSTNAME", "siem.local", "PORT", "514", "PROTOCOL", "UDP"));
        assertEquals("UDP", stored("Syslog1").getString("PROTOCOL"));
        assertFalse(success("validateSyslogAppName", "APPNAME", "Syslog1"));
        assertTrue(success("disableSIEMIntegration", "APPNAME", "Syslog1"));
        assertNull(stored("Syslog1"));
    }

    @Test
    void productIntegrationsAreStoredAndRemoved() throws Exception {
        // Each pair gives the suffix used in the request name and the app name the settings are
        // stored under. In the fourth pair the two differ.
        String[][] products = {{"ELA", "ELA"}, {"ADMP", "ADMP"}, {"Cortex", "Cortex"}, {"RPA", "AutomationAnywhere"}, {"ACP", "ACP"}};
        for (String[] product : products) {
            JSONObject enabled = call("enable" + product[0] + "Integration", "HOSTNAME", product[0].toLowerCase() + ".local", "PORT", "443");
            assertTrue(enabled.getBoolean("isSuccess"));
            assertEquals(product[0].toLowerCase() + ".local", stored(product[1]).getString("HOSTNAME"));
            // optString with a null default makes a missing token on both sides compare equal, so
            // the check holds for apps that get a token and apps that do not.
            assertEquals(enabled.optString("EXTERNALAPPTOKEN", null), stored(product[1]).optString("EXTERNALAPPTOKEN", null));
        }
        // Of these two, only the first is given an external token when enabled.
        assertTrue(stored("Cortex").has("EXTERNALAPPTOKEN"));
        assertFalse(stored("ELA").has("EXTERNALAPPTOKEN"));

        assertTrue(success("automationAnywhereAddUser", "USERNAME", "bot1", "HOSTNAME", "runner1"));
        // The messages are compared as literal text, so this test depends on the English wording
        // of the message bundle.
        assertEquals("A bot user named bot1 already exists", call("automationAnywhereAddUser", "USERNAME", "bot1", "HOSTNAME", "runner2").getString("message"));
        assertEquals("The bot user name and host name are required", call("automationAnywhereAddUser", "USERNAME", "bot3").getString("message"));
        // checkIfUserNameExists is the request name that answers the bot user check.
        assertTrue(call("checkIfUserNameExists", "USERNAME", "bot1").getBoolean("isExists"));
        assertTrue(call("isRPAHostNameExists", "HOSTNAME", "runner1").getBoolean("isExists"));
        // runner2 was never stored, because the duplicate add that named it was refused.
        assertFalse(call("isRPAHostNameExists", "HOSTNAME", "runner2").getBoolean("isExists"));
        assertTrue(success("AADeleteUser", "USERNAME", "bot1"));
        assertFalse(call("checkIfUserNameExists", "USERNAME", "bot1").getBoolean("isExists"));

        JSONObject tab = call("getACPTabViewJson");
        // The tab reports the enabled flag together with the stored details.
        assertTrue(tab.getBoolean("ISAPPENABLED"));
        assertEquals("acp.local", tab.getJSONObject("DETAILS").getString("HOSTNAME"));
        // The disable requests use request suffixes, so the fourth product is removed under its
        // stored name, which is checked below.
        for (String product : new String[] {"ELA", "ADMP", "Cortex", "RPA", "ACP"}) {
            assertTrue(success("disable" + product + "Integration"));
        }
        assertFalse(call("getACPTabViewJson").getBoolean("ISAPPENABLED"));
        assertNull(stored("AutomationAnywhere"));

        // The token returned by enabling is the only value that remote disabling accepts; a
        // guessed one leaves the app stored.
        String token = call("enableUEBAIntegration", "HOSTNAME", "ueba.local", "PORT", "8443").getString("EXTERNALAPPTOKEN");
        assertFalse(success("remoteDisableUEBAIntegration", "EXTERNALAPPTOKEN", "guessed"));
        assertTrue(success("remoteDisableUEBAIntegration", "EXTERNALAPPTOKEN", token));
        assertNull(stored("UEBA"));
    }

    @Test
    void analyticsReportsAreSyncedOnce() throws Exception {
        // Starts with no stored app and no sync record, so asking for details fails first.
        sql("DELETE FROM Ptrx_IntegrationApps WHERE APPNAME='AnalyticsPlus'");
        sql("DELETE FROM PAM_AnalyticsSync");
        assertFalse(success("getAnalyticsPlusDetails"));
        // Stores the settings directly, without the servlet, pointing at the local analytics
        // server.
        ExternalIntegrationUtil.storeIntegrationAppDetails("AnalyticsPlus", new JSONObject().put("HOSTNAME", "127.0.0.1")
                .put("PORT", "" + analytics.port()).put("PROTOCOL", "http").put("APPTOKEN", "analytics-api-key"));
        assertEquals("--AUTH Token Available--", call("getAnalyticsPlusDetails").getJSONObject("DETAILS").getString("APPTOKEN"));
        // Before any sync, the first report has no LASTSYNCTIME.
        assertFalse(call("getAnalyticsPlusTabLeftViewJson").getJSONArray("REPORTS").getJSONObject(0).has("LASTSYNCTIME"));

        // A row timed after the sync (another server's clock, or the same instant) still goes exactly once.
        sql("INSERT INTO Ptrx_Audit (RESOURCENAME, USERNAME, OPERATIONTYPE, AUDITTIME) VALUES ('db1', 'admin', 'Password Retrieved',"
                + " DATEADD(HOUR, 1, CURRENT_TIMESTAMP))");
        // The first sync is expected to send every row of both audit tables, including the one
        // timed an hour ahead.
        long rows = (Long) value("SELECT COUNT(*) FROM Ptrx_Audit") + (Long) value("SELECT COUNT(*) FROM PAM_CircuitAudit");
        assertEquals(rows, call("syncAnalyticsPlusReports").getLong("ROWSSENT"));
        // The analytics server answers this path with the rows it has received.
        String arrived = get("http://127.0.0.1:" + analytics.port() + "/standin/rows");
        assertTrue(arrived.contains("Password Retrieved"));
        assertTrue(call("getAnalyticsPlusTabLeftViewJson").getJSONArray("REPORTS").getJSONObject(0).has("LASTSYNCTIME"));
        // A second sync right away sends 0, so no row is sent twice, not even the future-timed
        // one.
        assertEquals(0, call("syncAnalyticsPlusReports").getLong("ROWSSENT"));
        sql("INSERT INTO Ptrx_Audit (RESOURCENAME, USERNAME, OPERATIONTYPE) VALUES ('db2', 'admin', 'Password Changed')");
        // A row inserted without AUDITTIME after the syncs is the only one the next sync sends.
        assertEquals(1, call("syncAnalyticsPlusReports").getLong("ROWSSENT"));
    }
}
