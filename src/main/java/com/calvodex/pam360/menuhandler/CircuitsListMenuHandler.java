/*
 * Builds the menu data for the circuit list, circuit schedule and bridge list views and decides
 * which of those menu items each row shows. getExtraOptions adds display keys (icons, actions,
 * localized labels) to the superclass's JSON per menu item id, while handleMenuItem filters items
 * per row using the row's ACCESSTYPE or PAMCIRCUITID values. The static getCircuitsTableActions,
 * getCircuitsScheduleActions and getBridgeTableActionsList build the per-row action arrays from
 * request parameters. Circuit edit, share, snapshot, delete and schedule entries appear only when
 * PTAAccess.isManagingOwner confirms the caller owns the circuit and holds the manage role.
 */
package com.calvodex.pam360.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.HomeTabViewUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.adventnet.passtrix.role.Roles;
import com.calvodex.pam360.client.controller.ZohoCircuitsBridgeListController;
import com.calvodex.pam360.integration.pta.utils.PTAAccess;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircuitsListMenuHandler extends PMPEmberMenuHandler {
    /**
     * Empty: nothing is prepared per view, and all menu data is computed on each getExtraOptions
     * call.
     */
    public void initMenuHandler(ViewContext viewContext) {
    }

    /**
     * Starts from the superclass's JSON and adds keys per menu item id; ids not listed in the
     * switch get only the two base keys. Because exceptions are caught below, the returned object
     * may hold only the keys written before a failure.
     */
    @Override
    public JSONObject getExtraOptions(String menuItemId, ViewContext viewContext, TransformerContext transformerContext)
            throws Exception {
        JSONObject menuDetails = super.getExtraOptions(menuItemId, viewContext, transformerContext);
        HttpServletRequest request = null;
        Long userID;
        String cssClass;
        String scheduleActiveText;
        String action;
        String executeCircuitAction;

        // Written before the try block so that every item, including one that fails later, carries
        // them; for example "CircuitGrantMenu" gets menuClass "CircuitGrantMenuclass".
        menuDetails.put("menuClass", menuItemId + "class");
        menuDetails.put("menuWidth", menuItemId + "width");
        try {
            request = viewContext.getRequest();
            userID = PersistenceHandler.getUserId(request);
            ResourceUtils.isSuperAdmin(userID);
            switch (menuItemId) {
                // Carries the same keys and values as BridgeListActionsMenuItem below.
                case "CircuitsListActionsMenuItem":
                    cssClass = "icon-pta-actions iconlf mar35imp";
                    action = "userViewAction";
                    menuDetails.put("cssClass", cssClass);
                    menuDetails.put("action", action);
                    menuDetails.put("displayName", I18NUserUtil.getMsg("java.pta.circuit.execute.column.name"));
                    menuDetails.put("cssClass2", "hand grant");

                    break;
                case "ScheduleCircuitActionMenu":
                    // On a slave instance the edit icon and action are not added, leaving only the
                    // base keys.
                    if (!(ClientUtil.isSlave())) {
                        cssClass = "icon-edit iconlf mar35imp";
                        action = "userViewAction";
                        menuDetails.put("cssClass", cssClass);
                        menuDetails.put("action", action);
                    }
                    break;

                // Unlike the actions item, the icon goes under cssClass2 and the action under
                // executeCircuitAction rather than cssClass and action.
                case "CircuitsListExecuteMenuItem":
                    cssClass = "icon-pta-play iconlf mar35imp";
                    executeCircuitAction = "executeAction";
                    menuDetails.put("executeCircuitAction", executeCircuitAction);
                    menuDetails.put("displayName", I18NUserUtil.getMsg("java.pta.circuit.execute.column.name"));
                    menuDetails.put("cssClass2", cssClass);
                    break;

                case "CircuitScheduleToggleItem":
                    if (!(ClientUtil.isSlave())) {
                        // The label and isActive come from the row's ADMIN_STATUS. A value of 3
                        // gives the Active label and isActive "true", and any other value, for
                        // example 2, gives the disabled label and "false".
                        Integer adminStatus = (Integer) transformerContext.getAssociatedPropertyValue("ADMIN_STATUS");
                        if (adminStatus == 3) {
                            scheduleActiveText = I18NUserUtil.getMsg("java.admin.ManageAgents.Active");
                        } else {
                            scheduleActiveText = I18NUserUtil.getMsg("java.PMPUtils.disabled");
                        }
                        cssClass = "toggle-slider";
                        action = "invokeMenuAction";
                        menuDetails.put("cssClass", cssClass);
                        menuDetails.put("scheduleActiveText", scheduleActiveText);
                        menuDetails.put("isActive", (adminStatus == 3) ? "true" : "false");
                        menuDetails.put("action", action);
                    }
                    break;
                case "BridgeListActionsMenuItem":
                    cssClass = "icon-pta-actions iconlf mar35imp";
                    action = "userViewAction";
                    menuDetails.put("cssClass", cssClass);
                    menuDetails.put("action", action);
                    menuDetails.put("displayName", I18NUserUtil.getMsg("java.pta.circuit.execute.column.name"));
                    menuDetails.put("cssClass2", "hand grant");

                    break;
                case "BridgeListStatusMenuItem":
                    // The status text is read from the shared static bridgeStatusMap kept by the
                    // bridge list controller, keyed by the row's BRIDGEID. A bridge with no entry
                    // shows the localized Unknown text.
                    Long bridgeId = (Long) transformerContext.getAssociatedPropertyValue("BRIDGEID");
                    String bridgeStatus = ZohoCircuitsBridgeListController.bridgeStatusMap.getOrDefault(bridgeId, I18NUserUtil.getMsg("java.ImportResourcesAction.Unknown"));
                    menuDetails.put("bridgeStatus", bridgeStatus);
                    menuDetails.put("cssClass2", "hand grant");
                    break;
                // Grant and Revoke are marked clickable here; handleMenuItem decides per row which
                // of the two is shown.
                case "CircuitGrantMenu":
                    menuDetails.put("displayName", I18NUserUtil.getMsg("pmp.usersharing.Grant"));
                    menuDetails.put("clickable", true);
                    menuDetails.put("cssClass", "hand grant");
                    break;
                case "CircuitRevokeMenu":
                    menuDetails.put("displayName", I18NUserUtil.getMsg("pmp.usersharing.Revoke"));
                    menuDetails.put("clickable", true);
                    menuDetails.put("cssClass", "hand revoke parentClass");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return menuDetails;
    }

    /**
     * Returns the superclass result unchanged unless it is 1; only then are the item-specific row
     * checks applied, and each of them can turn the 1 into 0.
     */
    public int handleMenuItem(String menuItemId, ViewContext viewContext, TransformerContext transformerContext) {
        int superHandleMenuItemReturnValue = super.handleMenuItem(menuItemId, viewContext, transformerContext);
        if (superHandleMenuItemReturnValue != 1) {
            return superHandleMenuItemReturnValue;
        }

        if ("CircuitGrantMenu".equals(menuItemId)) {
            String resourceWithAccessType = (String) transformerContext.getAssociatedPropertyValue("ACCESSTYPE");
            // The comparison uses the localized No_Access message text, so the row's ACCESSTYPE
            // must hold that same text. A row with no access keeps Grant, and any other access
            // type keeps Revoke, so each row keeps exactly one of the two.
            if (!resourceWithAccessType.equals(I18NUserUtil.getI18NMsg("jsp.admin.users.ResourceUsersShareView.No_Access"))) {
                return 0;
            }
        } else if ("CircuitRevokeMenu".equals(menuItemId)) {
            String resourceWithAccessType = (String) transformerContext.getAssociatedPropertyValue("ACCESSTYPE");
            if (resourceWithAccessType.equals(I18NUserUtil.getI18NMsg("jsp.admin.users.ResourceUsersShareView.No_Access"))) {
                return 0;
            }
        } else if ("ScheduleCircuitActionMenu".equals(menuItemId) || "CircuitScheduleToggleItem".equals(menuItemId)) {
            Object pamCircuitIdObj = transformerContext.getAssociatedPropertyValue("PAMCIRCUITID");
            // toString followed by Long.valueOf accepts the property whether it arrives as a
            // number or a numeric string. A missing id or a caller who is not the managing owner
            // gets 0, hiding both schedule items.
            if (pamCircuitIdObj == null || !PTAAccess.isManagingOwner(viewContext.getRequest(), Long.valueOf(pamCircuitIdObj.toString()))) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * No rendering attributes are provided for these menus; callers always get null.
     */
    public JSONObject getRenderingAttrForMenu(ViewContext viewContext, TransformerContext transformerContext) throws Exception {
        return null;
    }

    /**
     * The read-only preview entry is always first. Only a managing owner also gets, in order,
     * edit-process, rename dialog, share, snapshot and delete entries; each entry names the role
     * the client checks and the action it invokes.
     */
    public static JSONArray getCircuitsTableActions(HttpServletRequest request) throws JSONException, Exception {
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }

        JSONArray circuitActionsArray = new JSONArray();
        JSONObject circuitActionDetails = new JSONObject();
        String action;
        String url;
        String width;
        String circuitId = request.getParameter("CIRCUITID");
        String pamCircuitId = request.getParameter("PAMCIRCUITID");
        circuitActionDetails.put("title", I18NUserUtil.getMsg("java.pta.actions.preview.process.menu"));
        circuitActionDetails.put("action", "invokeMenuAction");
        circuitActionDetails.put("roleName", "ExecutePTAProcess");
        circuitActionDetails.put("emberAction", "passCircuitData");
        // circuitId is JavaScript-encoded because it is passed as action data, while the values
        // placed in dialog URLs below are URL-encoded instead.
        circuitActionDetails.put("circuitId", PasstrixliteUtil.encodeJavaScript(circuitId));
        circuitActionDetails.put("isReadOnly", true);

        circuitActionsArray.put(circuitActionDetails);

        // PAMCIRCUITID must be a numeric parameter; if it is absent or not a number,
        // Long.parseLong throws and the exception propagates to the caller.
        if (PTAAccess.isManagingOwner(request, Long.parseLong(pamCircuitId))) {
            circuitActionDetails = new JSONObject();
            circuitActionDetails.put("title", I18NUserUtil.getMsg("java.pta.actions.edit.process.menu"));
            circuitActionDetails.put("action", "invokeMenuAction");
            circuitActionDetails.put("roleName", "ManagePTAProcess");
            circuitActionDetails.put("emberAction", "passCircuitData");
            circuitActionDetails.put("circuitId", PasstrixliteUtil.encodeJavaScript(circuitId));
            circuitActionDetails.put("isReadOnly", false);

            circuitActionsArray.put(circuitActionDetails);

            circuitActionDetails = new JSONObject();
            action = "invokeMenuAction";
            url = "/AddCircuitDialogView.ec?CIRCUITID=" + PasstrixliteUtil.encodeURL(circuitId);
            width = "900";

            circuitActionDetails.put("title", I18NUserUtil.getMsg("java.pta.actions.edit.name.menu"));
            circuitActionDetails.put("url", url);
            circuitActionDetails.put("action", action);
            circuitActionDetails.put("roleName", "ManagePTAProcess");
            circuitActionDetails.put("emberAction", "showUserActionInDialog");
            circuitActionDetails.put("width", width);

            circuitActionsArray.put(circuitActionDetails);

            circuitActionDetails = new JSONObject();

            // The name is HTML-attribute-encoded once and then reused in both localized messages
            // below, while the owner name is HTML-encoded where it is inserted.
            String circuitName = PasstrixliteUtil.encodeHTMLAttribute(ZohoCircuitIntegrationUtils.getCircuitName(Long.parseLong(pamCircuitId)));
            String circuitOwner = PersistenceHandler.getUserName(ZohoCircuitIntegrationUtils.getCircuitOwnerId(circuitId));
            // The dialog URL carries OPERATIONTYPE, CIRCUITID and PAMCIRCUITID, whereas the
            // separate params string carries only OPERATIONTYPE and CIRCUITID.
            url = "CircuitToUserSharedFilterTable.ec?OPERATIONTYPE=circuitUserShare&CIRCUITID=" + PasstrixliteUtil.encodeURL(circuitId) + "&PAMCIRCUITID=" + PasstrixliteUtil.encodeURL(pamCircuitId);
            String params = "OPERATIONTYPE=circuitUserShare&CIRCUITID=" + PasstrixliteUtil.encodeURL(circuitId);
            String emberAction = "UserPerfShare";
            // The dialog title is the localized share message filled with the circuit name and the
            // owner's user name.
            JSONObject dialogConfig = HomeTabViewUtils.getUserPerfDialogJson(I18NUserUtil.getMsg("java.UserViewUtils.Share_Owned_By_To_Other_Users", new Object[]{circuitName, PasstrixliteUtil.encodeHTML(circuitOwner)}));
            circuitActionDetails.put("url", url);
            circuitActionDetails.put("params", params);
            circuitActionDetails.put("emberAction", emberAction);
            circuitActionDetails.put("dialogConfig", dialogConfig);
            circuitActionDetails.put("shareGrantMessage", I18NUserUtil.getMsg("java.pta.Grant_Permission_message_accounts.description", new Object[]{circuitName}));
            // Unlike the other entries, this roleName holds the name resolved through
            // Roles.FeatureRole rather than the feature key itself.
            circuitActionDetails.put("roleName", Roles.FeatureRole.get("ManagePTAProcess").roleName);
            circuitActionDetails.put("title", I18NUserUtil.getMsg("java.GeneralTransformer.Share_to_Users"));
            circuitActionDetails.put("action", "invokeMenuAction");
            circuitActionDetails.put("width", "700");
            circuitActionDetails.put("category", "share");


            circuitActionsArray.put(circuitActionDetails);

            circuitActionDetails = new JSONObject();
            action = "invokeMenuAction";
            // The snapshot dialog is addressed by PAMCIRCUITID, while the rename and delete
            // dialogs are addressed by CIRCUITID.
            url = "/ProcessSnapshot.ec?PAMCIRCUITID=" + PasstrixliteUtil.encodeURL(pamCircuitId);

            circuitActionDetails.put("title", I18NUserUtil.getMsg("java.pta.actions.process_snapshot.title"));
            circuitActionDetails.put("url", url);
            circuitActionDetails.put("action", action);
            circuitActionDetails.put("roleName", "ManagePTAProcess");
            circuitActionDetails.put("emberAction", "showUserActionInDialog");
            circuitActionDetails.put("width", "900");

            circuitActionsArray.put(circuitActionDetails);

            circuitActionDetails = new JSONObject();
            action = "invokeMenuAction";
            url = "/DeleteCircuit.ec?CIRCUITID=" + PasstrixliteUtil.encodeURL(circuitId);
            width = "900";

            circuitActionDetails.put("title", I18NUserUtil.getMsg("java.pta.actions.delete.menu"));
            circuitActionDetails.put("url", url);
            circuitActionDetails.put("action", action);
            circuitActionDetails.put("roleName", "ManagePTAProcess");
            circuitActionDetails.put("emberAction", "showUserActionInDialog");
            circuitActionDetails.put("width", width);

            circuitActionsArray.put(circuitActionDetails);
        }
        return circuitActionsArray;
    }

    /**
     * A caller who is not the managing owner gets an empty array. Otherwise the array holds two
     * entries, Edit and then Delete, each opening a dialog for the schedule of the given
     * PAMCIRCUITID. As in the table actions, a missing or non-numeric PAMCIRCUITID makes
     * Long.parseLong throw.
     */
    public static JSONArray getCircuitsScheduleActions(HttpServletRequest request) throws JSONException, Exception {
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }

        JSONArray circuitActionsArray = new JSONArray();
        JSONObject circuitActionDetails = new JSONObject();
        String url;
        String width;
        String pamCircuitId = request.getParameter("PAMCIRCUITID");

        if (!PTAAccess.isManagingOwner(request, Long.parseLong(pamCircuitId))) {
            return circuitActionsArray;
        }

        // The hover handlers show the localized tooltip through Tip and clear it through UnTip;
        // the same pair is set on the Delete entry.
        circuitActionDetails.put(
                "onMouseOverMethod",
                "Tip('" + I18NUserUtil.getMsg("jsp.ViewScheduleDetails.edit_schedule") + "',this);"
        );
        circuitActionDetails.put("onMouseOutMethod", "UnTip(this);");
        url = "/AddCircuitsSchedule.ec?PAMCIRCUITID=" + PasstrixliteUtil.encodeURL(pamCircuitId);
        width = "900";

        circuitActionDetails.put("url", url);
        circuitActionDetails.put("action", "invokeMenuAction");
        circuitActionDetails.put("emberAction", "showUserActionInDialog");

        circuitActionDetails.put("cssClass", "icon-edit iconlf");// Edit Schedule
        circuitActionDetails.put("title", I18NUserUtil.getMsg("Edit"));
        circuitActionDetails.put("width", width);

        circuitActionsArray.put(circuitActionDetails);

        circuitActionDetails = new JSONObject();

        circuitActionDetails.put(
                "onMouseOverMethod",
                "Tip('" + I18NUserUtil.getMsg("java.schedule_delete") + "',this);"
        );
        circuitActionDetails.put("onMouseOutMethod", "UnTip(this);");
        url = "/DeleteCircuitsScheduleConfirm.ec?PAMCIRCUITID=" + PasstrixliteUtil.encodeURL(pamCircuitId);
        // The delete confirmation dialog is 300 wide, against 900 for the edit dialog.
        width = "300";

        circuitActionDetails.put("url", url);
        circuitActionDetails.put("action", "invokeMenuAction");
        circuitActionDetails.put("emberAction", "showUserActionInDialog");
        circuitActionDetails.put("cssClass", "icon-delete iconlf");// Delete Schedule
        circuitActionDetails.put("title", I18NUserUtil.getMsg("Delete"));
        circuitActionDetails.put("width", width);

        circuitActionsArray.put(circuitActionDetails);
        return circuitActionsArray;

    }

    /**
     * Always returns four entries in a fixed order: update key, upgrade, change primary, and
     * hostname restriction. This method makes no ownership or role check itself; each entry
     * carries the manage role name for the client to check.
     */
    public static JSONArray getBridgeTableActionsList(HttpServletRequest request) throws JSONException, Exception {
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }
        JSONArray bridgeActionsArray = new JSONArray();
        String bridgeId = request.getParameter("BRIDGEID");
        // Looked up with the raw BRIDGEID parameter and sent only on the change-primary entry, so
        // the client can tell whether the bridge is already primary.
        boolean isPrimary = ZohoCircuitIntegrationUtils.isPrimaryBridge(bridgeId);
        // Update Key
        JSONObject bridgeActionDetails = new JSONObject();
        bridgeActionDetails.put("title", I18NUserUtil.getMsg("java.pta.bridge.actions.update_key.menu.item"));
        bridgeActionDetails.put("action", "invokeMenuAction");
        bridgeActionDetails.put("roleName", "ManagePTAProcess");
        bridgeActionDetails.put("emberAction", "regenerateAPIKey");
        // The bridge id is URL-encoded here even though it is sent as action data rather than as
        // part of a URL.
        bridgeActionDetails.put("bridgeId", PasstrixliteUtil.encodeURL(bridgeId));
        bridgeActionDetails.put("width", "900");
        bridgeActionsArray.put(bridgeActionDetails);
        // Upgrade
        bridgeActionDetails = new JSONObject();
        bridgeActionDetails.put("title", I18NUserUtil.getMsg("java.pta.bridge.actions.upgrade.menu.item"));
        bridgeActionDetails.put("action", "invokeMenuAction");
        bridgeActionDetails.put("roleName", "ManagePTAProcess");
        bridgeActionDetails.put("emberAction", "upgradeQntrlBridge");
        bridgeActionDetails.put("bridgeId", PasstrixliteUtil.encodeURL(bridgeId));
        bridgeActionDetails.put("width", "900");
        bridgeActionsArray.put(bridgeActionDetails);
        // Change Primary Bridge
        bridgeActionDetails = new JSONObject();
        bridgeActionDetails.put("title", I18NUserUtil.getMsg("java.pta.bridge.actions.change_primary.menu.item"));
        bridgeActionDetails.put("action", "invokeMenuAction");
        bridgeActionDetails.put("bridgeId", PasstrixliteUtil.encodeURL(bridgeId));
        bridgeActionDetails.put("roleName", "ManagePTAProcess");
        bridgeActionDetails.put("emberAction", "setBridgeAsPrimary");
        bridgeActionDetails.put("isPrimaryBridge", isPrimary);
        bridgeActionDetails.put("width", "900");
        bridgeActionsArray.put(bridgeActionDetails);
        // Bridge Hostname Restriction
        bridgeActionDetails = new JSONObject();
        // This is the only bridge entry that opens a server page in a dialog; the other three name
        // a client action handled through emberAction.
        String url = "/QntrlBridgeHostnameRestriction.ec?bridgeId=" + PasstrixliteUtil.encodeURL(bridgeId);
        bridgeActionDetails.put("title", I18NUserUtil.getMsg("java.pta.bridge.menu.hostname_allow.menu.item"));
        bridgeActionDetails.put("url", url);
        bridgeActionDetails.put("action", "invokeMenuAction");
        bridgeActionDetails.put("roleName", "ManagePTAProcess");
        bridgeActionDetails.put("emberAction", "showUserActionInDialog");
        bridgeActionDetails.put("width", "900");
        bridgeActionsArray.put(bridgeActionDetails);
        return bridgeActionsArray;
    }
}
