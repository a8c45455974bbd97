/*
 * Servlet-facing handlers for the privileged process integration. Each static method reads request
 * parameters, checks the caller where needed, and hands the work to ZohoCircuitIntegrationUtils,
 * QntrlConnector, ScheduleCircuits or the persistence layer, then wraps the outcome in JSON for
 * the client. Circuit-changing actions first resolve the caller's user id and ask PTAAccess
 * whether that user may manage or view the circuit, recording a denial through AuthorizationUtil
 * before refusing. Bridge and workspace actions share the org name and workspace id held in the
 * QntrlDataCache singleton, and bridge actions take the host name from the stored bridge URL to
 * label their audit entries. Most handlers turn exceptions into a failure flag instead of
 * throwing, though the response keys differ between "isSuccess", "IS_SUCCESS" and "response".
 */
package com.calvodex.pam360.integration.pta;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.adventnet.passtrix.oauthexternal.OAuthBearerToken;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsAuthCodeDetails;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsBearerToken;
import com.calvodex.pam360.integration.pta.utils.PTAAccess;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.pam360.menuhandler.CircuitsListMenuHandler;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state and every handler is static, so calls are independent except for what
 * they share through the database and QntrlDataCache.
 */
public class PTAWebAPIRequestMethods
{
    private static Logger logger = Logger.getLogger(PTAWebAPIRequestMethods.class.getName());

    /**
     * Stores the OAuth app credentials under the app name "ZohoCircuits" with an extra JSON string
     * of the form {"regionCode":"<region>"}, then returns the region's accounts domain in the
     * response. The response starts as success and is flipped to false with a fixed message on any
     * exception; details already stored by storeAppDetails are not undone if the region lookup
     * throws afterwards.
     */
    public static JSONObject saveZohoCircuitsAppDetails(HttpServletRequest httpRequest) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isSuccess", true);
        try {
            String clientId = httpRequest.getParameter("clientId");
            String clientSecret = httpRequest.getParameter("clientSecret");
            String regionCode= httpRequest.getParameter("region");
            JSONObject newQntrlData=new JSONObject();
            newQntrlData.put("regionCode",regionCode);
            OAuthAppUtils.storeAppDetails("ZohoCircuits", clientId, clientSecret,newQntrlData.toString());
            Region region=Region.getRegionFromCode(regionCode);
            jsonObject.put("accountsDomain",region.getAccountsDomain());
        } catch (Exception exception) {
            jsonObject.put("isSuccess", false);
            jsonObject.put("message", "Failed to create integration");
            logger.log(Level.INFO, exception.getMessage(), exception);
        }
        return jsonObject;
    }

    /**
     * The user name and remote host are read before the try, so a failure there propagates to the
     * caller instead of producing an isSuccess false response.
     */
    public static JSONObject saveZohoCircuitsBridgeDetails(HttpServletRequest httpRequest) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String loginUser = PasstrixliteUtil.getUserName(httpRequest);
        String ipAddress = ClientUtil.getRemoteHost(httpRequest);
        jsonObject.put("isSuccess", true);
        try {
            String bridgeURL = httpRequest.getParameter("bridgeURL");
            String isPrimary = httpRequest.getParameter("isPrimary");
            // isPrimary must be the literal "true" to create the custom modules; any other value
            // takes the post-bridge path, and a missing parameter throws a NullPointerException
            // that the catch reports as isSuccess false.
            if(isPrimary.equals("true")){
                ZohoCircuitIntegrationUtils.createCustomModules( loginUser, ipAddress, bridgeURL);
            }else{
                // The non-primary path takes the org name and workspace id from the cache rather
                // than the request; the trailing false is passed through unchanged to
                // performPostBridgeOperations.
                QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
                String workspaceId = qntrlDataCache.getString("workspaceId");
                String orgName = qntrlDataCache.getString("orgName");
                ZohoCircuitIntegrationUtils.performPostBridgeOperations(loginUser, ipAddress,bridgeURL , orgName, workspaceId,false);
            }
        } catch (Exception exception) {
            jsonObject.put("isSuccess", false);
            logger.log(Level.SEVERE, exception.getMessage(), exception);
        }
        return jsonObject;
    }

    //For Listing Circuits Table
    public static JSONArray getZohoCircuitsTableActionsList(HttpServletRequest request )
    {
        try
        {
            // The menu handler builds the row actions from the request; any exception is printed
            // to standard error and the method falls through to return null, so callers must
            // accept a null list.
            return CircuitsListMenuHandler.getCircuitsTableActions(request);
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }
    
    /**
     * Shares a circuit with another user. Checks run in a fixed order: parse both ids, confirm the
     * caller may manage the circuit, then reject sharing with oneself or with a user lacking the
     * PTA role; only after all three is the share written and an audit entry recorded with the
     * shared user's name.
     */
    public static JSONObject grantShareCircuit(HttpServletRequest httpRequest) {
        try {
            // A missing or non-numeric PAMCIRCUITID or USER_ID throws NumberFormatException here,
            // which ends in the generic failure response.
            long pamCircuitId = Long.parseLong(httpRequest.getParameter("PAMCIRCUITID"));
            Long userId = Long.parseLong(httpRequest.getParameter("USER_ID"));
            
            String loggedInUser = PasstrixliteUtil.getUserName(httpRequest);
            Long loggedInUserId = PersistenceHandler.getUserId(loggedInUser);
            
            // Denied callers are audited as unauthorized access before the exception is thrown, so
            // the refusal is recorded even though the client only sees the generic failure
            // message.
            if (!PTAAccess.canManage(pamCircuitId, loggedInUserId)) {
                AuthorizationUtil.unauthorizedAccessAudit(httpRequest);
                throw new IllegalAccessException("User is not allowed to share this privileged process");
            }
            if (userId.equals(loggedInUserId) || !PTAAccess.hasPTARole(userId)) {
                throw new IllegalArgumentException("Privileged process cannot be shared with the given user");
            }
            
            // The caller's id is passed as the sharer; the audit entry below is written only if
            // this call returns normally.
            ZohoCircuitIntegrationUtils.circuitUserShare(pamCircuitId, userId, loggedInUserId);
            
            String circuitName = ZohoCircuitIntegrationUtils.getCircuitName(pamCircuitId);
            String sharedUser = PersistenceHandler.getUserName(userId);
            String ipAddress = ClientUtil.getRemoteHost(httpRequest);
            PersistenceHandler.resourceAudit(circuitName + "(Privileged Process)", null, loggedInUser, ipAddress, PAMAuditConstants.sharedPrivilegedProcess, "", sharedUser);
        
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("IS_SUCCESS", true);
            responseJSON.put("MESSAGE", I18NUserUtil.getMsg("java.pta.share.successful.toast.success"));
            return responseJSON;
           
        } catch (Exception exception) {
            // Every failure, including authorization refusals and bad ids, yields IS_SUCCESS false
            // with the same localized text; if that lookup itself fails, a fixed English message
            // is used, so a response is always returned.
            exception.printStackTrace();
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("IS_SUCCESS", false);
            String failureMessage = null;
            try {
                failureMessage = I18NUserUtil.getMsg("java.pta.share.fail.toast.fail");
            } catch (Exception innerException) {
                logger.info("I18NgetMsg failure message failed in grantShareCircuit");
                failureMessage = "Privileged task sharing failed";
            }
            responseJSON.put("MESSAGE", failureMessage);
            return responseJSON;
        }
    }

    /**
     * Removes a user's share of a circuit once the caller passes the manage check; the caller id
     * here comes from PersistenceHandler.getUserId(httpRequest) rather than from the login name.
     */
    public static JSONObject revokeShareCircuit(HttpServletRequest httpRequest) {
        try {
            long pamCircuitId = Long.parseLong(httpRequest.getParameter("PAMCIRCUITID"));
            Long userId = Long.parseLong(httpRequest.getParameter("USER_ID"));
           
            if (!PTAAccess.canManage(pamCircuitId, PersistenceHandler.getUserId(httpRequest))) {
                AuthorizationUtil.unauthorizedAccessAudit(httpRequest);
                throw new IllegalAccessException("User is not allowed to revoke shares of this privileged process");
            }
            
            // The share is removed first; the circuit and user names are looked up afterwards only
            // to build the audit entry.
            ZohoCircuitIntegrationUtils.circuitUserShareRevoke(pamCircuitId, userId);
            
            String circuitName = ZohoCircuitIntegrationUtils.getCircuitName(pamCircuitId);
            String loggedinuser = PasstrixliteUtil.getUserName(httpRequest);
            String sharedUser = PersistenceHandler.getUserName(userId);
            String ipAddress = ClientUtil.getRemoteHost(httpRequest);
            PersistenceHandler.resourceAudit(circuitName + "(Privileged Process)", null, loggedinuser, ipAddress, PAMAuditConstants.revokedPrivilegedProcess, "", sharedUser);
            
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("IS_SUCCESS", true);
            responseJSON.put("MESSAGE", I18NUserUtil.getMsg("java.pta.revoke.successful.toast.success"));
            return responseJSON;
            
        } catch (Exception exception) {
            // Only the exception message is logged, without the stack trace, before the localized
            // failure response is built.
            logger.info(exception.getMessage());
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("IS_SUCCESS", false);
            String failureMessage = null;
            try {
                failureMessage = I18NUserUtil.getMsg("java.pta.revoke.fail.toast.fail");
            } catch (Exception innerException) {
                logger.info("I18NgetMsg failure message failed in revokeShareCircuit");
                failureMessage = "Privileged task revoke failed";
            }
            responseJSON.put("MESSAGE", failureMessage);
            return responseJSON;
        }
    }


    /**
     * When ScheduleCircuitSaveAction returns, its object replaces the local one entirely, so the
     * response keys are whatever it sets; the local object is kept only on the failure path, where
     * isSuccess is overwritten with false.
     */
    public static JSONObject saveZohoCircuitsScheduleDetails(HttpServletRequest httpRequest) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isSuccess", true);
        try {
            jsonObject = ScheduleCircuits.ScheduleCircuitSaveAction(httpRequest);
        } catch (Exception exception) {
            jsonObject.put("isSuccess", false);
            logger.log(Level.INFO, exception.getMessage(), exception);
        }
        return jsonObject;
    }
    
    /**
     * The id parse, user lookup and permission check run outside the try, so a malformed
     * PAMCIRCUITID propagates as an exception; an absent one becomes null and is handed to
     * canManage as is.
     */
    public static JSONObject deleteZohoCircuitsScheduleDetails(HttpServletRequest httpRequest) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String ipAddress = ClientUtil.getRemoteHost(httpRequest);
        
        Long pamCircuitId = httpRequest.getParameter("PAMCIRCUITID") != null ? Long.parseLong(httpRequest.getParameter("PAMCIRCUITID")) : null;
        Long loginUserId = PersistenceHandler.getUserId(httpRequest);
        
        // A caller who may not manage the circuit gets a localized failure and an
        // unauthorized-access audit; the deletion is never attempted.
        if (!PTAAccess.canManage(pamCircuitId, loginUserId)) {
            AuthorizationUtil.unauthorizedAccessAudit(httpRequest);
            jsonObject.put("IS_SUCCESS", false);
            jsonObject.put("MESSAGE", I18NUserUtil.getMsg("java.pta.Schedule_deleted_Failed.toast.fail"));
            logger.log(Level.FINEST, "User who triggered schedule delete action is not process owner");
            return jsonObject;
        }
        
        try {
            // On success the utility's JSON becomes the response; if it throws, the initially
            // empty object gets only IS_SUCCESS false with no message.
            jsonObject = ZohoCircuitIntegrationUtils.deleteZohoCircuitsScheduleDetails(ipAddress, pamCircuitId, loginUserId);
        } catch (Exception exception) {
            jsonObject.put("IS_SUCCESS", false);
            logger.log(Level.INFO, exception.getMessage(), exception);
        }
        return jsonObject;
    }

    //For Listing Schedule Table
    public static JSONArray getZohoCircuitsScheduleActionsList(HttpServletRequest request)
    {
        try
        {
            // Same pattern as the circuits table actions: errors are printed and null is returned.
            return CircuitsListMenuHandler.getCircuitsScheduleActions(request);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reports under isEmpty whether the circuit list is empty; isSuccess false means the check
     * itself failed, and then isEmpty is absent.
     */
    public static JSONObject checkZohoCircuitsList(HttpServletRequest httpRequest) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isSuccess", true);
        try {
            boolean isEmpty = ZohoCircuitIntegrationUtils.checkZohoCircuitsList();
            jsonObject.put("isEmpty",isEmpty);
        } catch (Exception exception) {
            jsonObject.put("isSuccess", false);
            logger.log(Level.INFO, exception.getMessage(), exception);
        }
        return jsonObject;
    }

    /**
     * Replaces the resource and account mappings of one circuit with those sent as a JSON array in
     * customData, e.g. [{"circuit_id":"c1","resource_name":"db1","account_name":"root"}]. Every
     * entry is validated and resolved to ids before any existing mapping is deleted, so a request
     * rejected during validation leaves the stored mappings untouched. Answers "SUCCESS" or
     * "FAILURE" under the key "response".
     */
    public static JSONObject saveCircuitResourceMapping(HttpServletRequest httpRequest) {
        JSONObject responseObject = new JSONObject();
        try {
            String stateData = httpRequest.getParameter("customData");
            // A missing parameter is a plain failure; malformed JSON throws from the JSONArray
            // constructor and reaches the catch, which also answers FAILURE.
            if(stateData == null) {
                return responseObject.put("response", "FAILURE");
            }
            JSONArray jsonArray = new JSONArray(stateData);
            if (jsonArray.isEmpty()) {
                // An empty array carries no mappings, so nothing is changed.
                return responseObject.put("response", "SUCCESS");
            }
            // The first element alone decides which circuit is being edited; optString yields an
            // empty string when circuit_id is absent, which the next check treats the same as a
            // first element that is not an object.
            JSONObject stateObject = jsonArray.optJSONObject(0);
            String circuitId = stateObject != null ? stateObject.optString("circuit_id") : null;
            if(circuitId == null || circuitId.isEmpty()) {
                throw new Exception("State Data Object received without circuitId");
            }
            
            Long pamCircuitId = ZohoCircuitIntegrationUtils.getPAMCircuitId(circuitId);
            // Authorization is checked against the PAM circuit id mapped from the external id, not
            // against the id in the request.
            if (!PTAAccess.canManage(pamCircuitId, PersistenceHandler.getUserId(httpRequest))) {
                AuthorizationUtil.unauthorizedAccessAudit(httpRequest);
                return responseObject.put("response", "FAILURE");
            }
                      
            ArrayList<Long[]> resourceAccountIds = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                // Elements that are not objects or lack a resource or account name are skipped
                // rather than rejected, so an array in which every element is skipped still clears
                // the circuit's mappings and stores none.
                if (jsonObject == null || !jsonObject.has("resource_name") || !jsonObject.has("account_name")) {
                    continue;
                }
                String resourceName = jsonObject.getString("resource_name");
                String accountName = jsonObject.getString("account_name");
                // Each kept entry must name the same circuit as the first and pass the owner
                // association check; one mismatch, e.g. a second entry with circuit_id "c2" when
                // the first had "c1", aborts with FAILURE before anything is deleted.
                if (!circuitId.equals(jsonObject.optString("circuit_id"))
                        || !ZohoCircuitIntegrationUtils.checkAccountCircuitOwnerAssociation(accountName, resourceName, circuitId)) {
                    return responseObject.put("response", "FAILURE");
                }
                Long resourceId = PersistenceHandler.getResourceId(resourceName, null);
                // Stores the pair as {resourceId, accountId}, with the account looked up within
                // the resolved resource; the loop below reads them back as [0] and [1].
                resourceAccountIds.add(new Long[] { resourceId, PersistenceHandler.getAccountId(resourceId, accountName) });
            }

            // Selects the existing mapping rows for this PAM circuit id; the same criteria is
            // reused for the row deletion.
            Criteria resourceCircuitMapCriteria = new Criteria(new Column("PAM_ResourceCircuitMapping", "PAMCIRCUITID"), pamCircuitId, QueryConstants.EQUAL);
            DataObject resourceCircuitMapObject = PersistenceHandler.getObjects("PAM_ResourceCircuitMapping", resourceCircuitMapCriteria);
            if (resourceCircuitMapObject.containsTable("PAM_ResourceCircuitMapping")) {
                // Existing mappings of this circuit are replaced by the ones sent in the request.
                resourceCircuitMapObject.deleteRows("PAM_ResourceCircuitMapping", resourceCircuitMapCriteria);
                PersistenceHandler.persistence.update(resourceCircuitMapObject);
            }

            // New mappings are written one at a time after the delete; an exception partway stops
            // the loop and the catch answers FAILURE.
            for (Long[] resourceAccountId : resourceAccountIds) {
                ZohoCircuitIntegrationUtils.storeCircuitResourceMapping(resourceAccountId[0], resourceAccountId[1], pamCircuitId);
            }
            return responseObject.put("response", "SUCCESS");
        } catch (Exception exception) {
            logger.log(Level.FINEST, "Exception when saving circuit resourse mapping", exception);
            return responseObject.put("response", "FAILURE");
        }
    }
    
    /**
     * Records that the caller ran a circuit execution. The circuit row is looked up by the
     * external circuitid, the caller must be allowed to view the circuit, and then both a general
     * resource audit and the circuit-specific execution audit are written. The method returns null
     * on every path; denials are audited and errors are only logged.
     */
    public static JSONObject auditPTAActions(HttpServletRequest httpRequest) {
        try
        {
            String loginUser = PasstrixliteUtil.getUserName(httpRequest);
            Long userId = PersistenceHandler.getUserId(loginUser);
            String ipAddress = ClientUtil.getRemoteHost(httpRequest);
            String circuitId = httpRequest.getParameter("circuitid");
            String executionId = httpRequest.getParameter("executionid");
            
            // The row supplies the PAM circuit id, name and owner id; a null row makes these reads
            // throw, and the catch only logs it.
            Row circuitRow = ZohoCircuitIntegrationUtils.getCircuitDetails(circuitId);
            Long pamCircuitId = circuitRow.getLong("PAMCIRCUITID");
            String circuitName = circuitRow.getString("CIRCUITNAME");
            Long ownerId = circuitRow.getLong("OWNERID");
            
            if (!PTAAccess.canView(pamCircuitId, userId)) {
                AuthorizationUtil.unauthorizedAccessAudit(httpRequest);
                return null;
            }
            PersistenceHandler.resourceAudit(circuitName + "(Privileged Process)", null, loginUser, ipAddress, PAMAuditConstants.executedPrivilegedProcess, I18NUserUtil.getI18NMsg("java.AddAccountAction.NA"));
            ZohoCircuitIntegrationUtils.auditPTAActions(pamCircuitId, executionId, circuitName, userId, ownerId, loginUser);
        }
        catch (Exception exception)
        {
            logger.log(Level.INFO, exception.getMessage(), exception);
        }
        return null;
    }

	/**
	 * Moves ownership of selected circuits from the caller to another user. The target must differ
	 * from the caller and hold the manage role. The requested ids are cut down to circuits the
	 * caller owns, and three tables are then updated one after another: circuit owner, shares the
	 * caller created, and circuit audit owner. Any exception returns IS_SUCCESS false with the
	 * exception's own message.
	 */
	public static JSONObject transferProcessOwnership(HttpServletRequest httpRequest) {
		try {
			String loginUser = PasstrixliteUtil.getUserName(httpRequest);
			Long adminId = PersistenceHandler.getUserId(loginUser);
			Long targetAdminId = Long.parseLong(httpRequest.getParameter("admin"));

			if (targetAdminId.equals(adminId) || !PTAAccess.hasManageRole(targetAdminId)) {
				throw new IllegalArgumentException(
						"Privileged process ownership can only be transferred to another user holding the Manage Privileged Process role");
			}

			String[] pamCircuitStrings = httpRequest.getParameterValues("PAMCIRCUITID");
			Long[] pamCircuits = null;
			if (pamCircuitStrings != null) {
			    // The count is capped at 1000 before the array is allocated or any value is
			    // parsed, so an oversized request fails without parsing its ids.
			    int MAX_CIRCUITS = 1000;
				if (pamCircuitStrings.length > MAX_CIRCUITS) {
					throw new IllegalArgumentException("Too many circuit IDs provided.");
				}
				pamCircuits = new Long[pamCircuitStrings.length];
				for (int i = 0; i < pamCircuitStrings.length; i++) {
					pamCircuits[i] = Long.parseLong(pamCircuitStrings[i]);
				}
			} else {
				throw new IllegalArgumentException("Select at least one privileged process to transfer");
			}
			ArrayList<Long> ownedCircuitIds = ZohoCircuitIntegrationUtils.getAllOwnedCircuitIds(adminId);
			ArrayList<Long> selectedPamCircuits = new ArrayList<>(Arrays.asList(pamCircuits));
			// retainAll silently drops every id the caller does not own: requesting [5, 7, 9] when
			// the caller owns [5, 9, 12] leaves [5, 9], and only those are updated.
			selectedPamCircuits.retainAll(ownedCircuitIds);

			UpdateQuery update = new UpdateQueryImpl("PAM_ZohoCircuits");
			// Each update also requires the old owner or sharer column to equal the caller's id,
			// in addition to the circuit id filter built from the retained list.
			Criteria updateCriteria = new Criteria(Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID"),
					selectedPamCircuits.toArray(new Long[0]), QueryConstants.IN);
			updateCriteria = updateCriteria
					.and(new Criteria(Column.getColumn("PAM_ZohoCircuits", "OWNERID"), adminId, QueryConstants.EQUAL));
			update.setCriteria(updateCriteria);
			update.setUpdateColumn("OWNERID", targetAdminId);
			PersistenceHandler.persistence.update(update);

			// Shares the caller made on the transferred circuits are re-attributed to the target;
			// shares made by other users do not match the SHAREDBY filter and stay as they are.
			update = new UpdateQueryImpl("PAM_CircuitUserShare");
			updateCriteria = new Criteria(Column.getColumn("PAM_CircuitUserShare", "PAMCIRCUITID"),
					selectedPamCircuits.toArray(new Long[0]), QueryConstants.IN);
			updateCriteria = updateCriteria.and(
					new Criteria(Column.getColumn("PAM_CircuitUserShare", "SHAREDBY"), adminId, QueryConstants.EQUAL));
			update.setCriteria(updateCriteria);
			update.setUpdateColumn("SHAREDBY", targetAdminId);
			PersistenceHandler.persistence.update(update);

			// Audit rows of these circuits that name the caller as owner are re-pointed to the
			// target as well.
			update = new UpdateQueryImpl("PAM_CircuitAudit");
			updateCriteria = new Criteria(Column.getColumn("PAM_CircuitAudit", "PAMCIRCUITID"),
					selectedPamCircuits.toArray(new Long[0]), QueryConstants.IN);
			updateCriteria = updateCriteria
					.and(new Criteria(Column.getColumn("PAM_CircuitAudit", "OWNERID"), adminId, QueryConstants.EQUAL));
			update.setCriteria(updateCriteria);
			update.setUpdateColumn("OWNERID", targetAdminId);
			PersistenceHandler.persistence.update(update);

			JSONObject responseObject = new JSONObject();
			responseObject.put("IS_SUCCESS", true);
			responseObject.put("MESSAGE", "Process Ownership Transfer Successful");
			return responseObject;
		} catch (Exception exception) {
			JSONObject responseObject = new JSONObject();
			responseObject.put("IS_SUCCESS", false);
			responseObject.put("MESSAGE",exception.getMessage());
			return responseObject;
		}
	}

	/**
	 * Switches a scheduled task between two admin statuses after the caller passes the manage
	 * check on the circuit that owns the task.
	 */
	public static JSONObject toggleScheduleActivity(HttpServletRequest httpRequest) {
		// Both parameters are parsed, and both messages resolved, before the try, so a missing or
		// non-numeric value throws out of the method instead of returning JSON; resolving the
		// failure message up front lets the catch use it.
		Long taskInstanceId = Long.parseLong(httpRequest.getParameter("TASKINSTANCE_ID"));
		Integer adminStatus = Integer.parseInt(httpRequest.getParameter("ADMIN_STATUS"));
		String successMessage = I18NUserUtil.getI18NMsg(
					(adminStatus==3?"java.pta.schedule.disable.toast.success":"java.pta.schedule.enable.toast.success"));
		String failureMessage = I18NUserUtil.getI18NMsg(
					(adminStatus==3?"java.pta.schedule.disable.toast.failure":"java.pta.schedule.enable.toast.failure"));
		try {
			Long pamCircuitId = PTAAccess.getCircuitIdForTaskInstance(taskInstanceId);
			if (!PTAAccess.canManage(pamCircuitId, PersistenceHandler.getUserId(httpRequest))) {
				AuthorizationUtil.unauthorizedAccessAudit(httpRequest);
				throw new IllegalAccessException("User is not allowed to change this schedule");
			}
			// The status written is the other of the pair: ADMIN_STATUS 3 writes 4 and picks the
			// "disable" messages, while any other value, e.g. 4, writes 3 and picks the "enable"
			// messages.
			PasstrixAPIFactory.getSchedulerAPI().updateAdminStatus(null, taskInstanceId, adminStatus==3?4:3, null);
			JSONObject responseObject = new JSONObject();
			responseObject.put("IS_SUCCESS", true);
			responseObject.put("MESSAGE", successMessage);
			return responseObject;
		} catch (Exception exception) {
			JSONObject responseObject = new JSONObject();
			responseObject.put("IS_SUCCESS", false);
			responseObject.put("MESSAGE",failureMessage);
			return responseObject;
		}
	}

	/**
	 * Removes a remote bridge by URL. It fetches the workspace's bridge list, picks the entry
	 * matching bridgeURL, refuses when isExistingBridge reports that id, and otherwise stops and
	 * then deletes the bridge remotely. Success is reported only when the delete response carries
	 * is_deleted true; a missing key or false gives the failure message.
	 */
	public static JSONObject deleteQntrlBridge(HttpServletRequest httpRequest) {
		try {
			JSONObject responseObject = new JSONObject();
			String responseMessage = I18NUserUtil.getMsg("java.pta.bridge_delete.toast.success");
			String bridgeURL = httpRequest.getParameter("bridgeURL");
			QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
			String orgName = qntrlDataCache.getString("orgName");
			String workspaceId = qntrlDataCache.getString("workspaceId");
			JSONObject bridgeInfo = QntrlConnector.getBridgeInfo(orgName, workspaceId);
			logger.finest("bridgeInfo : "+bridgeInfo.toString());
			JSONObject bridgeData = ZohoCircuitIntegrationUtils.getBridgeDataCurrentBridge(bridgeInfo, bridgeURL);
			// getString throws when the matched entry has no id, and the catch then returns the
			// generic failure.
			String bridgeId = bridgeData.getString("id");
			if (ZohoCircuitIntegrationUtils.isExistingBridge(bridgeId)) {
				responseObject.put("IS_SUCCESS", false);
				responseObject.put("MESSAGE",
						I18NUserUtil.getMsg("java.pta.registered_bridge_delete.toast.fail"));
				return responseObject;
			}
			// The stop command is sent before the delete; its returned JSON is only logged and not
			// inspected.
			JSONObject executeCommandResponse = QntrlConnector.executeCommandForBridge(orgName, bridgeId, "stop");
			logger.finest("stop bridge response: "+executeCommandResponse.toString());
			JSONObject deleteBridgeResponse = QntrlConnector.deleteQntrlBridge(orgName,bridgeId);
			logger.finest("delete bridge response: "+deleteBridgeResponse.toString());
			if (deleteBridgeResponse.has("is_deleted") && deleteBridgeResponse.getBoolean("is_deleted")) {
				responseObject.put("IS_SUCCESS", true);
				responseObject.put("MESSAGE",	responseMessage);
				return responseObject;
			}
			responseObject.put("IS_SUCCESS", false);
			responseObject.put("MESSAGE",
					I18NUserUtil.getMsg("java.pta.bridge_delete.toast.fail"));
			return responseObject;
		} catch (Exception exception) {
			logger.log(Level.INFO, exception.getMessage(), exception);
			JSONObject responseObject = new JSONObject();
			responseObject.put("IS_SUCCESS", false);
			responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.bridge_delete.toast.fail"));
			return responseObject;
		}
	}

	/**
	 * Looks for a circuit whose name equals the given one; a match answers IS_SUCCESS false with
	 * the name-exists message, so true means the name is free. An error also gives false, but with
	 * an empty message instead.
	 */
	public static JSONObject circuitNameExists(HttpServletRequest httpRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			String circuitName = httpRequest.getParameter("circuitName");
			DataObject circuitsObject = PersistenceHandler.getObjects("PAM_ZohoCircuits",
					new Criteria(Column.getColumn("PAM_ZohoCircuits", "CIRCUITNAME"), circuitName,
							QueryConstants.EQUAL));
			if (circuitsObject.containsTable("PAM_ZohoCircuits")) {
				responseObject.put("IS_SUCCESS", false);
				responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.process_name_exists.toast.fail"));
			} else {
				responseObject.put("IS_SUCCESS", true);
				responseObject.put("MESSAGE", "Process Name Available");
			}
			return responseObject;
		} catch (Exception exception) {
			logger.log(Level.INFO, exception.getMessage(), exception);
			responseObject.put("IS_SUCCESS", false);
			responseObject.put("MESSAGE", "");
			return responseObject;
		}
	}

	public static JSONArray getBridgeTableActionsList(HttpServletRequest httpRequest) {
		try {
			// Exceptions are logged and mapped to null, as in the other action-list handlers.
			return CircuitsListMenuHandler.getBridgeTableActionsList(httpRequest);
		} catch (Exception exception) {
			logger.log(Level.INFO, exception.getMessage(), exception);
			return null;
		}
	}

	/**
	 * Passes the request's bridgeId straight to QntrlConnector with the cached org name and
	 * workspace id; both outcome messages are fixed English text.
	 */
	public static JSONObject disableBridge(HttpServletRequest httpRequest) {
		JSONObject responseObject = new JSONObject();
		try {
			String bridgeId = httpRequest.getParameter("bridgeId");
			QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
			String orgName = qntrlDataCache.getString("orgName");
			String workspaceId = qntrlDataCache.getString("workspaceId");
			QntrlConnector.disableBridge(orgName, workspaceId, bridgeId);
			responseObject.put("IS_SUCCESS", true);
			responseObject.put("MESSAGE", "Bridge Disabled Successfully");
			return responseObject;
		} catch (Exception exception) {
			logger.log(Level.INFO, exception.getMessage(), exception);
			responseObject.put("IS_SUCCESS", false);
			responseObject.put("MESSAGE", "Bridge Disable Failed");
			return responseObject;
		}
	}

    /**
     * Regenerates a bridge's API key. The bridge row is loaded and its URL parsed before the try,
     * so a non-numeric bridgeId, a failed lookup or a malformed stored URL throws out of the
     * method rather than returning JSON, and no audit is written. Inside the try a current access
     * token is obtained and passed with the stored credential id to the utility; both outcomes are
     * audited under the label "<host>(Bridge)".
     */
    public static JSONObject regenerateAPIKey(HttpServletRequest httpRequest) throws Exception {
        JSONObject responseObject = new JSONObject();
        String bridgeId = httpRequest.getParameter("bridgeId");
        Long bridgeIdLong = Long.parseLong(bridgeId);
        JSONObject bridgeDetails = ZohoCircuitIntegrationUtils.getBridgeDetails(bridgeIdLong);
        Long credentialId = bridgeDetails.getLong("CREDENTIALID");
        String bridgeURL = bridgeDetails.getString("BRIDGEURL");

        // Only the host part of the stored URL is kept, without scheme, port or path, and it names
        // the bridge in the audit entries.
        URL url = new URL(bridgeURL);
        String hostname = url.getHost();
        
        String ipAddress = ClientUtil.getRemoteHost(httpRequest);
        // The login name comes from AuthUtil's current credential rather than from the request.
        String loggedinuser = AuthUtil.getUserCredential().getLoginName();
        
        try {
            QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
            String orgName = qntrlDataCache.getString("orgName");
            String workspaceId = qntrlDataCache.getString("workspaceId");
            // The token is fetched on each call, and only its access token value is used here.
            OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> zohoCircuitToken = ZohoCircuitsBearerToken.getToken();
            String accessToken = zohoCircuitToken.getAccessToken().getTokenValue();
            ZohoCircuitIntegrationUtils.regenerateAPIKey(orgName, workspaceId, accessToken, bridgeIdLong, bridgeURL, credentialId);
            
            PersistenceHandler.resourceAudit(hostname + "(Bridge)", I18NUserUtil.getMsg("java.AddAccountAction.NA"), loggedinuser, ipAddress, PAMAuditConstants.regenerateBridgeAPIKeySuccess);
            
            responseObject.put("IS_SUCCESS", true);
            responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.api_key_regeneration.toast.success"));
            return responseObject;
        } catch (Exception exception) {
            logger.log(Level.INFO, exception.getMessage(), exception);
            PersistenceHandler.resourceAudit(hostname + "(Bridge)", I18NUserUtil.getMsg("java.AddAccountAction.NA"), loggedinuser, ipAddress, PAMAuditConstants.regenerateBridgeAPIKeyFailure);
            responseObject.put("IS_SUCCESS", false);
            responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.api_key_regeneration.toast.fail"));
            return responseObject;
        }
    }

    /**
     * Follows the same flow as API key regeneration: bridge details and host are read before the
     * try, a fresh access token is obtained, and QntrlConnector performs the upgrade; the outcome
     * is audited under "<host>(Bridge)" as success or failure.
     */
    public static JSONObject upgradeQntrlBridge(HttpServletRequest httpRequest) throws Exception {
        JSONObject responseObject = new JSONObject();
        String bridgeId = httpRequest.getParameter("bridgeId");
        Long bridgeIdLong = Long.parseLong(bridgeId);
        JSONObject bridgeDetails = ZohoCircuitIntegrationUtils.getBridgeDetails(bridgeIdLong);
        bridgeDetails.getLong("CREDENTIALID");
        String bridgeURL = bridgeDetails.getString("BRIDGEURL");

        URL url = new URL(bridgeURL);
        String hostname = url.getHost();
        
        String ipAddress = ClientUtil.getRemoteHost(httpRequest);
        String loggedinuser = AuthUtil.getUserCredential().getLoginName();
        
        try {
            QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
            String orgName = qntrlDataCache.getString("orgName");
            String workspaceId = qntrlDataCache.getString("workspaceId");
            OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> zohoCircuitToken = ZohoCircuitsBearerToken.getToken();
            String accessToken = zohoCircuitToken.getAccessToken().getTokenValue();
            QntrlConnector.upgradeQntrlBridge(orgName, workspaceId, accessToken, bridgeIdLong);
            PersistenceHandler.resourceAudit(hostname + "(Bridge)", I18NUserUtil.getMsg("java.AddAccountAction.NA"), loggedinuser, ipAddress, PAMAuditConstants.bridgeUpgradeSuccess);
            responseObject.put("IS_SUCCESS", true);
            responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.bridge_upgrade.toast.success"));
            return responseObject;
        } catch (Exception exception) {
            logger.log(Level.INFO, exception.getMessage(), exception);
            PersistenceHandler.resourceAudit(hostname + "(Bridge)", I18NUserUtil.getMsg("java.AddAccountAction.NA"), loggedinuser, ipAddress, PAMAuditConstants.bridgeUpgradeFailure);
            responseObject.put("IS_SUCCESS", false);
            responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.bridge_upgrade.toast.fail"));
            return responseObject;
        }
    }

    /**
     * Marks a bridge as primary through the utility, using the stored URL; lookups before the try
     * propagate their exceptions, and the outcome is audited under the bridge's host name.
     */
    public static JSONObject setBridgeAsPrimary(HttpServletRequest httpRequest) throws Exception {
        JSONObject responseObject = new JSONObject();
        String bridgeId = httpRequest.getParameter("bridgeId");
        Long bridgeIdLong = Long.parseLong(bridgeId);
        JSONObject bridgeDetails = ZohoCircuitIntegrationUtils.getBridgeDetails(bridgeIdLong);
        bridgeDetails.getLong("CREDENTIALID");
        String bridgeURL = bridgeDetails.getString("BRIDGEURL");

        URL url = new URL(bridgeURL);
        String hostname = url.getHost();
        
        String ipAddress = ClientUtil.getRemoteHost(httpRequest);
        String loggedinuser = AuthUtil.getUserCredential().getLoginName();
        
        try {
            ZohoCircuitIntegrationUtils.setBridgeAsPrimary(bridgeIdLong, bridgeURL);
            PersistenceHandler.resourceAudit(hostname + "(Bridge)", I18NUserUtil.getMsg("java.AddAccountAction.NA"), loggedinuser, ipAddress, PAMAuditConstants.bridgeSetPrimarySuccess);
            responseObject.put("IS_SUCCESS", true);
            responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.primary_bridge_change.toast.success"));
            return responseObject;
        } catch (Exception exception) {
            logger.log(Level.INFO, exception.getMessage(), exception);
            PersistenceHandler.resourceAudit(hostname + "(Bridge)", I18NUserUtil.getMsg("java.AddAccountAction.NA"), loggedinuser, ipAddress, PAMAuditConstants.bridgeSetPrimaryFailure);
            responseObject.put("IS_SUCCESS", false);
            responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.primary_bridge_change.toast.fail"));
            return responseObject;
        }
    }

	/**
	 * Sends a new PAM URL through the utility together with the cached org name and workspace id;
	 * the caller's remote host and login name are passed along, and this method writes no audit of
	 * its own.
	 */
	public static JSONObject updatePAMURLInBridge(HttpServletRequest httpRequest) throws Exception{
		JSONObject responseObject = new JSONObject();
		String ipAddress = ClientUtil.getRemoteHost(httpRequest);
		String loggedinuser = AuthUtil.getUserCredential().getLoginName();
		try{
			String pamURL = httpRequest.getParameter("pamURL");
			QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
			String orgName = qntrlDataCache.getString("orgName");
			String workspaceId = qntrlDataCache.getString("workspaceId");
			ZohoCircuitIntegrationUtils.updatePAMURLInBridge(orgName,workspaceId,pamURL,ipAddress,loggedinuser);
			responseObject.put("IS_SUCCESS",true);
			responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.URL_update.toast.success"));
			return responseObject;
		}catch (Exception exception) {
			logger.log(Level.INFO, exception.getMessage(), exception);
			responseObject.put("IS_SUCCESS",false);
			responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.URL_update.toast.fail"));
			return responseObject;
		}
	}

    /**
     * Stores the hostnames given as a CSV string for a bridge; the raw bridgeId string, not the
     * parsed long, is passed to the utility, while the parse above still rejects non-numeric ids
     * before anything is saved.
     */
    public static JSONObject allowBridgeHostnames(HttpServletRequest httpRequest) throws Exception {
        JSONObject responseObject = new JSONObject();
        String bridgeId = httpRequest.getParameter("bridgeId");
        Long bridgeIdLong = Long.parseLong(bridgeId);
        JSONObject bridgeDetails = ZohoCircuitIntegrationUtils.getBridgeDetails(bridgeIdLong);
        bridgeDetails.getLong("CREDENTIALID");
        String bridgeURL = bridgeDetails.getString("BRIDGEURL");

        URL url = new URL(bridgeURL);
        String hostname = url.getHost();
        String ipAddress = ClientUtil.getRemoteHost(httpRequest);
        String loggedinuser = AuthUtil.getUserCredential().getLoginName();
   
        try {
        	String hostNamesCSV = httpRequest.getParameter("hostNamesCSV");
        	ZohoCircuitIntegrationUtils.allowBridgeHostnames(hostNamesCSV,bridgeId);
            PersistenceHandler.resourceAudit(hostname + "(Bridge)", I18NUserUtil.getMsg("java.AddAccountAction.NA"), loggedinuser, ipAddress, PAMAuditConstants.allowHostNamesSuccess);
            responseObject.put("IS_SUCCESS", true);
            responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.allow_hostname.toast.success"));
            return responseObject;
        } catch (Exception exception) {
            logger.log(Level.INFO, exception.getMessage(), exception);
            PersistenceHandler.resourceAudit(hostname + "(Bridge)", I18NUserUtil.getMsg("java.AddAccountAction.NA"), loggedinuser, ipAddress, PAMAuditConstants.allowHostNamesFailure);
            responseObject.put("IS_SUCCESS", false);
            responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.allow_hostname.toast.fail"));
            return responseObject;
        }
    }

    /**
     * Delegates the disabling to the utility and maps any exception to a fixed English failure
     * message.
     */
    public static JSONObject disablePTAIntegration(HttpServletRequest httpRequest) {
        JSONObject responseObject = new JSONObject();
        try {
            ZohoCircuitIntegrationUtils.disablePTAIntegration();
            responseObject.put("IS_SUCCESS", true);
            responseObject.put("MESSAGE", "Integration disabled");
            return responseObject;
        } catch (Exception exception) {
            logger.log(Level.INFO, exception.getMessage(), exception);
            responseObject.put("IS_SUCCESS", false);
            responseObject.put("MESSAGE", "Integration disable failed");
            return responseObject;
        }
    }

    /**
     * Counterpart of disablePTAIntegration, with the same response shape.
     */
    public static JSONObject enablePTAIntegration(HttpServletRequest httpRequest) {
        JSONObject responseObject = new JSONObject();
        try {
            ZohoCircuitIntegrationUtils.enablePTAIntegration();
            responseObject.put("IS_SUCCESS", true);
            responseObject.put("MESSAGE", "Integration Enabled");
            return responseObject;
        } catch (Exception exception) {
            logger.log(Level.INFO, exception.getMessage(), exception);
            responseObject.put("IS_SUCCESS", false);
            responseObject.put("MESSAGE", "Integration enable failed");
            return responseObject;
        }
    }
    /**
     * Returns the utility's JSON for circuits owned by the caller unchanged; exceptions are not
     * caught here and reach the caller.
     */
    public static JSONObject getOwnedCircuits(HttpServletRequest request) throws Exception {
        Long loggedInUserId = PersistenceHandler.getUserId(request);
        return ZohoCircuitIntegrationUtils.getOwnedCircuits(loggedInUserId);
    }
}
