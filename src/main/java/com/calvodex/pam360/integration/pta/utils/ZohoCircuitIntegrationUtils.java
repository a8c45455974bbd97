/*
 * Configuration, circuit, schedule and bridge helpers of the privileged process integration. They
 * read and write the project's tables through the host's persistence layer; a lookup of a row
 * that is not there throws DataAccessException. Calls of the automation service go through
 * QntrlConnector with an access token of the stored app.
 */
package com.calvodex.pam360.integration.pta.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.integration.pta.QntrlConnector;
import com.calvodex.pam360.integration.pta.QntrlDataCache;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsApp;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;

import java.net.URL;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static. A circuit has two ids: PAMCIRCUITID on this server and CIRCUITID at the
 * automation service. The lookups below convert between them through the circuits table.
 */
public class ZohoCircuitIntegrationUtils {
    /**
     * This must equal the literal that ZohoCircuitsBearerToken and ZohoCircuitsAuthCodeDetails
     * pass to getAppDetails, or token requests and the region lookup read different apps.
     */
    private static final String APP_NAME = "ZohoCircuits";
    private static final String CIRCUITS = "PAM_ZohoCircuits";
    private static final String SHARES = "PAM_CircuitUserShare";
    private static final String AUDITS = "PAM_CircuitAudit";
    private static final String TASKS = "PAM_ZohoCircuitsScheduleTask";
    private static final String INPUTS = "PAM_CircuitExecutionInput";
    private static final String BRIDGES = "PAM_QntrlBridge";
    private static final String KEYS = "PAM_BridgeAPIKey";

    /**
     * A lookup on one column with equality. An empty result is a DataObject without the table,
     * which callers test with containsTable or meet as an exception from getFirstRow.
     */
    private static DataObject getObjects(String table, String column, Object value) throws Exception {
        return PersistenceHandler.getObjects(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
    }

    /**
     * A share is addressed by its circuit and user pair. getShare, circuitUserShare and
     * circuitUserShareRevoke all build this criteria, so they reach the same row.
     */
    private static Criteria shareCriteria(Long pamCircuitId, Long userId) {
        return new Criteria(Column.getColumn(SHARES, "PAMCIRCUITID"), pamCircuitId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(SHARES, "USERID"), userId, QueryConstants.EQUAL));
    }

    /** A new key for a bridge to call this server with: 32 random bytes, hex encoded. */
    private static String newAPIKey() {
        // 32 random bytes give a 64-character hex key.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return HexFormat.of().formatHex(key);
    }

    /** Sets the column of the table's rows that match the criteria (all rows for null). */
    public static void updateColumn(String table, Criteria criteria, String column, Object value) throws Exception {
        // A single UPDATE query with no rows read first. Every matching row gets the same value.
        UpdateQuery update = new UpdateQueryImpl(table);
        update.setCriteria(criteria);
        update.setUpdateColumn(column, value);
        PersistenceHandler.persistence.update(update);
    }

    /** Makes the bridges that match the criteria primary and every other bridge not; null matches none. */
    private static void setPrimaryFlags(Criteria primary) throws Exception {
        // All bridges are cleared first, then the matching ones are set, so afterwards only rows
        // that match the criteria are primary. These are two separate update queries.
        updateColumn(BRIDGES, null, "ISPRIMARY", false);
        if (primary != null) {
            updateColumn(BRIDGES, primary, "ISPRIMARY", true);
        }
    }

    private static DataObject getShare(Long pamCircuitId, Long userId) throws Exception {
        return PersistenceHandler.getObjects(SHARES, shareCriteria(pamCircuitId, userId));
    }

    public static ZohoCircuitsApp getAppDetails(String appName) throws Exception {
        JSONObject appDetails = OAuthAppUtils.getOAuthAppDetails(appName);
        // A missing app throws instead of answering null, so callers such as
        // ZohoCircuitsBearerToken.getToken never get a null app.
        if (appDetails == null) {
            throw new DataAccessException("No OAuth app " + appName);
        }
        return new ZohoCircuitsApp(appDetails);
    }

    public static String getQntrlAPIDomain() throws Exception {
        JSONObject appDetails = OAuthAppUtils.getOAuthAppDetails(APP_NAME);
        // Unlike getAppDetails, this answers null when the app is missing instead of throwing.
        return appDetails == null ? null : new ZohoCircuitsApp(appDetails).getRegion().getApiDomain();
    }

    public static boolean isBridgeConfigured() throws Exception {
        // True once any bridge row exists, whatever that bridge's state.
        return PersistenceHandler.getObjects(BRIDGES, null).containsTable(BRIDGES);
    }

    public static void enablePTAIntegration() throws Exception {
        // Only the app's status flag changes. Its credentials and refresh token stay stored.
        OAuthAppUtils.setOAuthAppStatus(APP_NAME, true);
    }

    public static void disablePTAIntegration() throws Exception {
        OAuthAppUtils.setOAuthAppStatus(APP_NAME, false);
    }

    public static Long getCircuitOwnerId(Long pamCircuitId) throws Exception {
        return getCircuitDetails(pamCircuitId).getLong("OWNERID");
    }

    public static Long getCircuitOwnerId(String circuitId) throws Exception {
        return getCircuitDetails(circuitId).getLong("OWNERID");
    }

    public static String getCircuitName(Long pamCircuitId) throws Exception {
        return getCircuitDetails(pamCircuitId).getString("CIRCUITNAME");
    }

    public static Long getPAMCircuitId(String circuitId) throws Exception {
        return getCircuitDetails(circuitId).getLong("PAMCIRCUITID");
    }

    public static Long getPAMCircuitIdFromName(String circuitName) throws Exception {
        // Takes the first circuit with the name, and getFirstRow throws when none has it.
        return getObjects(CIRCUITS, "CIRCUITNAME", circuitName).getFirstRow(CIRCUITS).getLong("PAMCIRCUITID");
    }

    public static String getCircuitIdFromPamCircuitId(Long pamCircuitId) throws Exception {
        return getCircuitDetails(pamCircuitId).getString("CIRCUITID");
    }

    public static Row getCircuitDetails(Long pamCircuitId) throws Exception {
        return getObjects(CIRCUITS, "PAMCIRCUITID", pamCircuitId).getFirstRow(CIRCUITS);
    }

    public static Row getCircuitDetails(String circuitId) throws Exception {
        return getObjects(CIRCUITS, "CIRCUITID", circuitId).getFirstRow(CIRCUITS);
    }

    public static JSONObject getOwnedCircuits(Long userId) throws Exception {
        JSONArray processes = new JSONArray();
        Iterator<Row> rows = getObjects(CIRCUITS, "OWNERID", userId).getRows(CIRCUITS);
        while (rows.hasNext()) {
            Row row = rows.next();
            processes.put(new JSONObject().put("id", row.getLong("PAMCIRCUITID")).put("value", row.getLong("PAMCIRCUITID"))
                    .put("display", row.getString("CIRCUITNAME")));
        }
        return new JSONObject().put("PROCESSES", processes);
    }

    public static ArrayList<Long> getAllOwnedCircuitIds(Long userId) throws Exception {
        ArrayList<Long> circuitIds = new ArrayList<>();
        getObjects(CIRCUITS, "OWNERID", userId).getRows(CIRCUITS).forEachRemaining(row -> circuitIds.add(row.getLong("PAMCIRCUITID")));
        return circuitIds;
    }

    public static JSONArray getAllOwnedCircuitNames(Long userId) throws Exception {
        JSONArray circuitNames = new JSONArray();
        getObjects(CIRCUITS, "OWNERID", userId).getRows(CIRCUITS).forEachRemaining(row ->
                circuitNames.put(new JSONObject().put("value", row.getString("CIRCUITNAME")).put("dispVal", row.getString("CIRCUITNAME"))));
        return circuitNames;
    }

    /**
     * Answers true when the circuits table has no rows at all, and false once any circuit is
     * stored.
     */
    public static boolean checkZohoCircuitsList() throws Exception {
        return !PersistenceHandler.getObjects(CIRCUITS, null).containsTable(CIRCUITS);
    }

    public static boolean isCircuitAccessible(Long pamCircuitId, Long userId) throws Exception {
        // The owner is checked first, and a non-owner needs a share row. An unknown circuit throws
        // from getCircuitOwnerId instead of answering false.
        return userId.equals(getCircuitOwnerId(pamCircuitId)) || getShare(pamCircuitId, userId).containsTable(SHARES);
    }

    public static void circuitUserShare(Long pamCircuitId, Long userId, Long sharedBy) throws Exception {
        // An existing share of the same circuit and user is updated with the new SHAREDBY. Sharing
        // twice therefore leaves one row.
        DataObject shares = getShare(pamCircuitId, userId);
        Row share = shares.containsTable(SHARES) ? shares.getFirstRow(SHARES) : new Row(SHARES);
        share.set("PAMCIRCUITID", pamCircuitId);
        share.set("USERID", userId);
        share.set("SHAREDBY", sharedBy);
        if (shares.containsTable(SHARES)) {
            shares.updateRow(share);
        } else {
            shares.addRow(share);
        }
        PersistenceHandler.update(shares);
    }

    public static void circuitUserShareRevoke(Long pamCircuitId, Long userId) throws Exception {
        DataObject shares = PersistenceHandler.getNewDO();
        shares.deleteRows(SHARES, shareCriteria(pamCircuitId, userId));
        PersistenceHandler.update(shares);
    }

    public static boolean checkAccountCircuitOwnerAssociation(String accountName, String resourceName, String circuitId) throws Exception {
        Long resourceId = PersistenceHandler.getResourceId(resourceName, null);
        // False when the resource or the account name is unknown. Otherwise the answer depends on
        // whether the circuit's owner also owns the resource.
        if (resourceId == null || PersistenceHandler.getAccountId(resourceId, accountName) == null) {
            return false;
        }
        Long resourceOwnerId = getObjects("Ptrx_Resources", "RESOURCEID", resourceId).getFirstRow("Ptrx_Resources").getLong("OWNERID");
        // getCircuitOwnerId throws for an unknown circuitId.
        return getCircuitOwnerId(circuitId).equals(resourceOwnerId);
    }

    public static void storeCircuitResourceMapping(Long resourceId, Long accountId, Long pamCircuitId) throws Exception {
        // Each call adds a new row, with no check for an existing mapping of the same three ids.
        Row mapping = new Row("PAM_ResourceCircuitMapping");
        mapping.set("PAMCIRCUITID", pamCircuitId);
        mapping.set("RESOURCEID", resourceId);
        mapping.set("ACCOUNTID", accountId);
        DataObject mappings = PersistenceHandler.getNewDO();
        mappings.addRow(mapping);
        PersistenceHandler.update(mappings);
    }

    public static void auditPTAActions(Long pamCircuitId, String executionId, String circuitName, Long userId, Long ownerId, String loginName) throws Exception {
        Row audit = new Row(AUDITS);
        audit.set("PAMCIRCUITID", pamCircuitId);
        audit.set("EXECUTIONID", executionId);
        audit.set("CIRCUITNAME", circuitName);
        audit.set("USERID", userId);
        audit.set("OWNERID", ownerId);
        audit.set("LOGINNAME", loginName);
        // The server's time at the call. The analytics sync reads this column as the time of this
        // table's rows.
        audit.set("EXECUTEDTIME", new Timestamp(System.currentTimeMillis()));
        DataObject audits = PersistenceHandler.getNewDO();
        audits.addRow(audit);
        PersistenceHandler.update(audits);
    }

    public static String getLastExecutionId(Long pamCircuitId) throws Exception {
        Row last = null;
        Iterator<Row> audits = getObjects(AUDITS, "PAMCIRCUITID", pamCircuitId).getRows(AUDITS);
        while (audits.hasNext()) {
            Row audit = audits.next();
            // The row with the highest AUDITID wins, whatever the iteration order. For example,
            // audits 7, 12 and 9 answer the EXECUTIONID of 12. A circuit that has never run
            // answers null.
            last = last == null || audit.getLong("AUDITID") > last.getLong("AUDITID") ? audit : last;
        }
        return last == null ? null : last.getString("EXECUTIONID");
    }

    public static Long getScheduledPAMCircuitIdByName(String processName) throws Exception {
        // SCHEDULECIRCUIT_TYPE holds the scheduled process name. The first matching task is used,
        // and none answers null.
        DataObject tasks = getObjects(TASKS, "SCHEDULECIRCUIT_TYPE", processName);
        return tasks.containsTable(TASKS) ? tasks.getFirstRow(TASKS).getLong("PAMCIRCUITID") : null;
    }

    public static String getScheduledProcessName(Long pamCircuitId) throws Exception {
        DataObject tasks = getObjects(TASKS, "PAMCIRCUITID", pamCircuitId);
        return tasks.containsTable(TASKS) ? tasks.getFirstRow(TASKS).getString("SCHEDULECIRCUIT_TYPE") : null;
    }

    public static String getCircuitScheduleName(Long pamCircuitId) {
        // For example, circuit 42 gives ZohoCircuitSchedule_42. deleteZohoCircuitsScheduleDetails
        // deletes the schedule by this name, so a schedule must be created under it.
        return "ZohoCircuitSchedule_" + pamCircuitId;
    }

    public static Long getPAMCircuitIdFromInstanceId(Long taskInstanceId) throws Exception {
        return getObjects(TASKS, "TASKINSTANCE_ID", taskInstanceId).getFirstRow(TASKS).getLong("PAMCIRCUITID");
    }

    public static String getExecutionInputJSONString(Long pamCircuitId) throws Exception {
        // JSON_COLUMN holds bytes, which are decoded with the JVM's default charset. A circuit
        // with no stored input throws from getFirstRow.
        return new String((byte[]) getObjects(INPUTS, "PAMCIRCUITID", pamCircuitId).getFirstRow(INPUTS).get("JSON_COLUMN"));
    }

    public static JSONObject deleteZohoCircuitsScheduleDetails(String ipAddress, Long pamCircuitId, Long userId) throws Exception {
        // The task row is read before the schedule is deleted, because the audit name is looked up
        // from its instance id and the task row goes with the schedule.
        Long taskInstanceId = getObjects(TASKS, "PAMCIRCUITID", pamCircuitId).getFirstRow(TASKS).getLong("TASKINSTANCE_ID");
        String resAudName = ViewScheduleDetails.getResAuditSchDisplayName(taskInstanceId);
        // The scheduler takes the schedule's task rows and user mapping with it; the input goes here.
        PasstrixAPIFactory.getSchedulerAPI().deleteScheduleBySchName(getCircuitScheduleName(pamCircuitId), false, 2);
        DataObject inputs = PersistenceHandler.getNewDO();
        inputs.deleteRows(INPUTS, new Criteria(Column.getColumn(INPUTS, "PAMCIRCUITID"), pamCircuitId, QueryConstants.EQUAL));
        PersistenceHandler.update(inputs);
        // The audit is written only after both deletions succeed.
        PersistenceHandler.resourceAudit(resAudName, I18NUtil.getMsg("java.AddAccountAction.NA"), PMPUtils.getUserAuditName(userId), ipAddress,
                AuditConstants.scheduleDeleted, I18NUtil.getMsg("java.pta.priv.process.column.name") + " " + AuditConstants.scheduleDeleted);
        return new JSONObject().put("IS_SUCCESS", true).put("MESSAGE", I18NUserUtil.getMsg("java.pta.Schedule_deleted.toast.success"));
    }

    public static void executeCircuitForSchedule(Long pamCircuitId) throws Exception {
        Row circuit = getCircuitDetails(pamCircuitId);
        QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
        // A fresh token is requested for each run.
        String accessToken = QntrlConnector.token();
        String executionId = QntrlConnector.executeCircuit(qntrlDataCache.getString("orgName"), qntrlDataCache.getString("workspaceId"),
                accessToken, circuit.getString("CIRCUITID"), getExecutionInputJSONString(pamCircuitId));
        Long ownerId = circuit.getLong("OWNERID");
        // A scheduled run has no requesting user, so the owner is audited as both user and owner.
        auditPTAActions(pamCircuitId, executionId, circuit.getString("CIRCUITNAME"), ownerId, ownerId, PersistenceHandler.getUserName(ownerId));
    }

    public static void createCustomModules(String loginUser, String ipAddress, String bridgeURL) throws Exception {
        String accessToken = QntrlConnector.token();
        // Uses the first org of the account that authorized the app.
        String orgName = QntrlConnector.getOrganization(accessToken).getString("name");
        // Each call creates a new workspace. Calling this twice leaves two workspaces at the
        // service, and the cache keeps only the last one.
        String workspaceId = QntrlConnector.createWorkspace(orgName, accessToken, "Privileged Processes");
        // Two modules are created in the new workspace, and their ids are not kept.
        for (String module : new String[] {"Privileged Resources", "Privileged Accounts"}) {
            QntrlConnector.createCustomModule(orgName, workspaceId, accessToken, module);
        }
        // The new workspace is cached only once the bridge is found and saved.
        performPostBridgeOperations(loginUser, ipAddress, bridgeURL, orgName, workspaceId, true);
        QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
        qntrlDataCache.put("orgName", orgName);
        qntrlDataCache.put("workspaceId", workspaceId);
    }

    public static void performPostBridgeOperations(String loginUser, String ipAddress, String bridgeURL, String orgName, String workspaceId, boolean isPrimary) throws Exception {
        // Finds the service's bridge whose url equals bridgeURL exactly, so a trailing slash makes
        // a different URL. None found throws before any key is made.
        JSONObject bridgeData = getBridgeDataCurrentBridge(QntrlConnector.getBridgeInfo(orgName, workspaceId), bridgeURL);
        if (isExistingBridge(bridgeData.getString("id"))) {
            throw new DataAccessException("The bridge at " + bridgeURL + " is already saved");
        }
        // The key is sent to the bridge first and stored afterwards, so a failed configure call
        // stores nothing.
        String apiKey = newAPIKey();
        QntrlConnector.configureBridge(orgName, workspaceId, QntrlConnector.token(),
                bridgeData.getString("id"), "api_key", apiKey, "pam_url", PersistenceHandler.getAccessURL());
        Row key = new Row(KEYS);
        key.set("APIKEY", apiKey);
        DataObject keys = PersistenceHandler.getNewDO();
        keys.addRow(key);
        PersistenceHandler.update(keys);
        if (isPrimary) {
            // All existing bridges are cleared before the new row is added, leaving the new bridge
            // as the only primary one.
            setPrimaryFlags(null);
        }
        Row bridge = new Row(BRIDGES);
        bridge.set("BRIDGEID", Long.valueOf(bridgeData.getString("id")));
        bridge.set("BRIDGEURL", bridgeURL);
        // CREDENTIALID is read from the key row after its update. It links the bridge to its key,
        // and regenerateAPIKey later updates the key through it.
        bridge.set("CREDENTIALID", key.getLong("CREDENTIALID"));
        bridge.set("VERSION", bridgeData.getString("version"));
        bridge.set("ISPRIMARY", isPrimary);
        DataObject bridges = PersistenceHandler.getNewDO();
        bridges.addRow(bridge);
        PersistenceHandler.update(bridges);
        PersistenceHandler.resourceAudit(new URL(bridgeURL).getHost() + "(Bridge)", I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress,
                PAMAuditConstants.bridgeAdded);
    }

    public static JSONObject getBridgeDetails(Long bridgeId) throws Exception {
        Row bridge = getObjects(BRIDGES, "BRIDGEID", bridgeId).getFirstRow(BRIDGES);
        JSONObject bridgeDetails = new JSONObject();
        for (String column : new String[] {"BRIDGEID", "BRIDGEURL", "CREDENTIALID", "VERSION"}) {
            bridgeDetails.put(column, bridge.get(column));
        }
        return bridgeDetails;
    }

    public static JSONObject getBridgeDataCurrentBridge(JSONObject bridgeInfo, String bridgeURL) throws Exception {
        JSONArray bridges = bridgeInfo.getJSONArray("bridges");
        for (int i = 0; i < bridges.length(); i++) {
            // An exact string comparison, and the first match wins.
            if (bridges.getJSONObject(i).getString("url").equals(bridgeURL)) {
                return bridges.getJSONObject(i);
            }
        }
        throw new DataAccessException("No bridge of the automation service is at " + bridgeURL);
    }

    public static boolean isExistingBridge(String bridgeId) throws Exception {
        // Long.valueOf throws NumberFormatException for an id that is not numeric.
        return getObjects(BRIDGES, "BRIDGEID", Long.valueOf(bridgeId)).containsTable(BRIDGES);
    }

    public static boolean isPrimaryBridge(String bridgeId) throws Exception {
        DataObject bridges = getObjects(BRIDGES, "BRIDGEID", Long.valueOf(bridgeId));
        // False when no row exists. Otherwise the stored ISPRIMARY value is unboxed.
        return bridges.containsTable(BRIDGES) && (Boolean) bridges.getFirstRow(BRIDGES).get("ISPRIMARY");
    }

    public static void setBridgeAsPrimary(Long bridgeId, String bridgeURL) throws Exception {
        // The bridge must match on both id and URL. When nothing matches, setPrimaryFlags has
        // already cleared every bridge and none is left primary.
        setPrimaryFlags(new Criteria(Column.getColumn(BRIDGES, "BRIDGEID"), bridgeId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(BRIDGES, "BRIDGEURL"), bridgeURL, QueryConstants.EQUAL)));
    }

    public static void regenerateAPIKey(String orgName, String workspaceId, String accessToken, Long bridgeId, String bridgeURL, Long credentialId) throws Exception {
        String apiKey = newAPIKey();
        // Only api_key is sent, so the bridge keeps its pam_url. The new key replaces the stored
        // one only after the bridge accepted it.
        QntrlConnector.configureBridge(orgName, workspaceId, accessToken, String.valueOf(bridgeId), "api_key", apiKey);
        updateColumn(KEYS, new Criteria(Column.getColumn(KEYS, "CREDENTIALID"), credentialId, QueryConstants.EQUAL), "APIKEY", apiKey);
    }

    public static void updatePAMURLInBridge(String orgName, String workspaceId, String pamURL, String ipAddress, String loginUser) throws Exception {
        String accessToken = QntrlConnector.token();
        // Each stored bridge gets the new URL and an audit entry of its own. A failing call stops
        // the loop, and the bridges handled before it keep the new URL.
        Iterator<Row> bridges = PersistenceHandler.getObjects(BRIDGES, null).getRows(BRIDGES);
        while (bridges.hasNext()) {
            Row bridge = bridges.next();
            QntrlConnector.configureBridge(orgName, workspaceId, accessToken, bridge.getString("BRIDGEID"), "pam_url", pamURL);
            PersistenceHandler.resourceAudit(new URL(bridge.getString("BRIDGEURL")).getHost() + "(Bridge)", I18NUtil.getMsg("java.AddAccountAction.NA"),
                    loginUser, ipAddress, PAMAuditConstants.pamURLUpdated, pamURL);
        }
    }

    public static void allowBridgeHostnames(String hostNamesCSV, String bridgeId) throws Exception {
        // The CSV is stored as given, without parsing, and getBridgeHostNameCSV answers it back
        // unchanged.
        updateColumn(BRIDGES, new Criteria(Column.getColumn(BRIDGES, "BRIDGEID"), Long.valueOf(bridgeId), QueryConstants.EQUAL),
                "ALLOWEDHOSTNAMES", hostNamesCSV);
    }

    public static String getBridgeHostNameCSV(String bridgeId) throws Exception {
        // An unknown bridge id throws from getFirstRow.
        return getObjects(BRIDGES, "BRIDGEID", Long.valueOf(bridgeId)).getFirstRow(BRIDGES).getString("ALLOWEDHOSTNAMES");
    }
}
