/*
 * Static permission checks for privileged-process circuits that combine a circuit's owner or
 * accessibility, looked up through the circuit integration utilities, with the user's feature
 * roles. canManage and isManagingOwner both require ownership plus the manage role; they differ in
 * where the role is read from. The try-wrapped checks log and swallow lookup exceptions and answer
 * false or null, as they do for missing ids, so callers can use the result directly as a gate.
 */
package com.calvodex.pam360.integration.pta.utils;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PTAAccess {
    private static final Logger LOGGER = Logger.getLogger(PTAAccess.class.getName());

    private PTAAccess() {

    }

    /**
     * Both conditions must hold. The user must be the circuit's recorded owner and must also hold
     * the manage feature role, so ownership without the role, or the role without ownership,
     * yields false.
     */
    public static boolean canManage(Long pamCircuitId, Long userId) {
        try {
            if (pamCircuitId == null || userId == null) {
                return false;
            }
            return userId.equals(ZohoCircuitIntegrationUtils.getCircuitOwnerId(pamCircuitId)) &&
                    hasRole(userId, "ManagePTAProcess");
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error in checking privileged process manage access", exception);
            return false;
        }
    }

    /**
     * The role is read from the servlet container's request roles rather than the user's stored
     * feature roles. The session's user id is then compared with the circuit owner, and a null
     * user id or a non-owner yields false.
     */
    public static boolean isManagingOwner(HttpServletRequest request, Long pamCircuitId) {
        try {
            if (request == null || pamCircuitId == null || !request.isUserInRole(Roles.FeatureRole.get("ManagePTAProcess").roleName)) {
                return false;
            }
            Long userId = PersistenceHandler.getUserId(request);
            return userId != null && userId.equals(ZohoCircuitIntegrationUtils.getCircuitOwnerId(pamCircuitId));
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error in checking privileged process manage access for the UI", exception);
            return false;
        }
    }

    public static boolean canView(Long pamCircuitId, Long userId) {
        try {
            if (pamCircuitId == null || userId == null) {
                return false;
            }
            return ZohoCircuitIntegrationUtils.isCircuitAccessible(pamCircuitId, userId);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error in checking privileged process view access", exception);
            return false;
        }
    }

    /**
     * Either the execute or the manage role is enough. With no try/catch here, any runtime
     * exception from the role lookup reaches the caller.
     */
    public static boolean hasPTARole(Long userId) {
        return userId != null && (
                hasRole(userId, "ExecutePTAProcess") ||
                        hasRole(userId, "ManagePTAProcess")
        );
    }

    public static boolean hasManageRole(Long userId) {
        return userId != null && hasRole(userId, "ManagePTAProcess");
    }

    /**
     * Any lookup failure is treated as the instance having no schedule. It is logged at INFO
     * rather than SEVERE and null is returned, just as for a null id.
     */
    public static Long getCircuitIdForTaskInstance(Long taskInstanceId) {
        try {
            return taskInstanceId == null ? null :
                    ZohoCircuitIntegrationUtils.getPAMCircuitIdFromInstanceId(taskInstanceId);
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "No privileged process schedule for task instance {0}", taskInstanceId);
            return null;
        }
    }

    /**
     * Resolves the feature key to its role name before asking the user utilities.
     */
    private static boolean hasRole(Long userId, String featureRoleName) {
        return PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get(featureRoleName).roleName);
    }
}
