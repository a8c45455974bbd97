/*
 * Circuit, schedule, bridge and configuration helpers of the privileged process integration.
 */
package com.calvodex.pam360.integration.pta.utils;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCircuitIntegrationUtils {
    private static final String APP_NAME = "ZohoCircuits";

    public static ZohoCircuitsApp getAppDetails(String appName) throws Exception {
        JSONObject appDetails = OAuthAppUtils.getOAuthAppDetails(appName);
        if (appDetails == null) {
            throw new DataAccessException("No OAuth app " + appName);
        }
        return new ZohoCircuitsApp(appDetails);
    }

    public static String getQntrlAPIDomain() throws Exception {
        return OAuthAppUtils.getOAuthAppDetails(APP_NAME) == null ? null : getAppDetails(APP_NAME).getRegion().getApiDomain();
    }

    public static boolean isBridgeConfigured() throws Exception {
        return PersistenceHandler.getObjects("PAM_QntrlBridge", null).containsTable("PAM_QntrlBridge");
    }

    public static void enablePTAIntegration() throws Exception {
        OAuthAppUtils.setOAuthAppStatus(APP_NAME, true);
    }

    public static void disablePTAIntegration() throws Exception {
        OAuthAppUtils.setOAuthAppStatus(APP_NAME, false);
    }

    public static Long getCircuitOwnerId(Long pamCircuitId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Long getCircuitOwnerId(String circuitId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getCircuitName(Long pamCircuitId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Long getPAMCircuitId(String circuitId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Long getPAMCircuitIdFromName(String circuitName) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getCircuitIdFromPamCircuitId(Long pamCircuitId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Row getCircuitDetails(Long pamCircuitId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Row getCircuitDetails(String circuitId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static JSONObject getOwnedCircuits(Long userId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static ArrayList<Long> getAllOwnedCircuitIds(Long userId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static JSONArray getAllOwnedCircuitNames(Long userId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static boolean checkZohoCircuitsList() throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static boolean isCircuitAccessible(Long pamCircuitId, Long userId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void circuitUserShare(Long pamCircuitId, Long userId, Long sharedBy) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void circuitUserShareRevoke(Long pamCircuitId, Long userId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static boolean checkAccountCircuitOwnerAssociation(String accountName, String resourceName, String circuitId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void storeCircuitResourceMapping(Long resourceId, Long accountId, Long pamCircuitId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void auditPTAActions(Long pamCircuitId, String executionId, String circuitName, Long userId, Long ownerId, String loginName) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getLastExecutionId(Long pamCircuitId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Long getScheduledPAMCircuitIdByName(String processName) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public static String getScheduledProcessName(Long pamCircuitId) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public static String getCircuitScheduleName(Long pamCircuitId) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Long getPAMCircuitIdFromInstanceId(Long taskInstanceId) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public static String getExecutionInputJSONString(Long pamCircuitId) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public static JSONObject deleteZohoCircuitsScheduleDetails(String ipAddress, Long pamCircuitId, Long userId) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public static void executeCircuitForSchedule(Long pamCircuitId) throws Exception {
        throw new UnsupportedOperationException("issue 5");
    }

    public static void createCustomModules(String loginUser, String ipAddress, String bridgeURL) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    public static void performPostBridgeOperations(String loginUser, String ipAddress, String bridgeURL, String orgName, String workspaceId, boolean isPrimary) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    public static JSONObject getBridgeDetails(Long bridgeId) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    public static JSONObject getBridgeDataCurrentBridge(JSONObject bridgeInfo, String bridgeURL) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    public static boolean isExistingBridge(String bridgeId) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    public static boolean isPrimaryBridge(String bridgeId) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    public static void setBridgeAsPrimary(Long bridgeId, String bridgeURL) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    public static void regenerateAPIKey(String orgName, String workspaceId, String accessToken, Long bridgeId, String bridgeURL, Long credentialId) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    public static void updatePAMURLInBridge(String orgName, String workspaceId, String pamURL, String ipAddress, String loginUser) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    public static void allowBridgeHostnames(String hostNamesCSV, String bridgeId) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }

    public static String getBridgeHostNameCSV(String bridgeId) throws Exception {
        throw new UnsupportedOperationException("issue 6");
    }
}
