/*
 * Builds the JSON model for each screen of the process-automation integration, choosing the
 * layout, template and data by the name of the requested view. getModelAsJSON resolves the
 * logged-in user once, then a single switch fills a fresh or framework-supplied JSON object per
 * view, often reading the shared data cache singleton for workspace and organisation values. Views
 * that touch a specific circuit check PTAAccess first and audit refused access. getJSONObjectArray
 * makes the numbered dropdown entries used by the schedule dialog, and getCircuitScheduleDetails
 * reloads a saved schedule into the same shape for editing. The CSRF cookie value is appended
 * last, so only paths that reach the end of the switch carry it.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.dataUtility.PasstrixClientDataController;
import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.integration.pta.QntrlDataCache;
import com.calvodex.pam360.integration.pta.Region;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsApp;
import com.calvodex.pam360.integration.pta.utils.PTAAccess;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View controller whose per-view data comes from getModelAsJSON; it keeps no fields, so every call
 * works only from the request and persisted or cached data.
 */
public class ZohoCircuitsController extends DefaultViewController 
{
    /**
     * Only delegates to the base implementation; the view data this class builds is produced in
     * getModelAsJSON.
     */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception 
    {
        super.updateViewModel(viewCtx);
    }

    /**
     * Returns the model for the view named in the context's model. Unknown view names fall to the
     * default branch and yield an object holding only pmpcp. Several branches throw on missing or
     * non-numeric request parameters, since Long.parseLong is applied to them directly.
     */
    public JSONObject getModelAsJSON(ViewContext viewContext)throws Exception
    {
        HttpServletRequest request = viewContext.getRequest();
        String viewName = viewContext.getModel().getViewName();
        JSONObject modelJSON = new JSONObject();
        // Read before the switch but attached at the very end, so branches that return early never
        // include it.
        String pmpcp = SecurityUtil.getCSRFCookie(request);

        // Passed to PasstrixClientDataController.getViewData by the two branches that start from
        // framework view data instead of an empty object.
        HashMap<String, Object> requestProperties = new HashMap<>();
        requestProperties.put("viewName",viewName);
        requestProperties.put("requestObject", request);

        // The integration's app name, used to query both the enabled status and the stored client
        // credentials.
        String appName = "ZohoCircuits" ;
        // The user name from the request is turned into the numeric user id that every access
        // check and owner lookup below works with.
        String userName = PasstrixliteUtil.getUserName(request);
        Long userId = PersistenceHandler.getUserId(userName);
        JSONObject processTabModel ;

        // Each case sets layoutName and, in most cases, templateName; the page renders from those
        // two keys, so a new view needs both set.
        switch(viewName)
        {
            case "ZohoCircuitsConfigureView": 
            {
                // Evaluated once and reused both as the ISAPPENABLED flag and to decide whether
                // credentials and tab models are loaded.
                boolean isAppEnabled = OAuthAppUtils.getOAuthAppDetailsStatus(appName);
                // Replaces the empty modelJSON with the framework view data, so every key added
                // below is merged on top of it.
                modelJSON = PasstrixClientDataController.getViewData(requestProperties);
                modelJSON.put("USERID", "USERID="+userId);
                modelJSON.put("ISAPPENABLED", isAppEnabled);
                modelJSON.put("CIRCUITBUILDERVIEW", false);
                modelJSON.put("ISBRIDGECONFIGURED", ZohoCircuitIntegrationUtils.isBridgeConfigured());

                // Holding the ManagePTAProcess feature role sets isManagePTARole true in the
                // process tab model; every other user gets false but the same tab layout and user
                // id.
                if(AuthUtil.getUserCredential().getRoles().contains(Roles.FeatureRole.get("ManagePTAProcess").roleName))
                {
                    processTabModel = new JSONObject();
                    processTabModel.put("isManagePTARole", true);
                }
                else
                {
                    processTabModel = new JSONObject();
                    processTabModel.put("isManagePTARole", false);
                }
                processTabModel.put("layoutName", "components/pta-process-tab");
                // The user id is stored as a ready-made "USERID=<id>" string, e.g. "USERID=7", not
                // as a number.
                processTabModel.put("USERID", "USERID="+userId);
                modelJSON.put("processTabModel",processTabModel);

                // The client credentials, data cache values and the config, executions and
                // bridge-download tab models are only built when the app is enabled; otherwise
                // both credential keys are set to empty strings.
                if(isAppEnabled)
                {
                    ZohoCircuitsApp app =  ZohoCircuitIntegrationUtils.getAppDetails(appName);
                    modelJSON.put("CLIENTID", app.getClientId());
                    modelJSON.put("CLIENTSECRET", app.getClientSecret());
                    QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();

                    JSONObject configTabModel = new JSONObject();
                    configTabModel.put("layoutName", "components/pta-config-tab");

                    JSONObject executionsTabModel = new JSONObject();
                    executionsTabModel.put("layoutName", "components/pta-executions-tab");
                    modelJSON.put("executionsTabModel",executionsTabModel);

                    // Carries the server access URL plus cached workspace id and organisation
                    // name, the API domain and the bridge version system property to the page in
                    // one object.
                    JSONObject qntrlData = new JSONObject();
                    qntrlData.put("pamServerURL", PersistenceHandler.getAccessURL());
                    qntrlData.put("workspaceId", qntrlDataCache.get("workspaceId"));
                    qntrlData.put("orgName", qntrlDataCache.get("orgName"));
                    qntrlData.put("qntrlAPIDomain", ZohoCircuitIntegrationUtils.getQntrlAPIDomain());
                    qntrlData.put("bridgeVersion", PasstrixliteUtil.getSystemProperty("qntrl.bridge.version"));
                    modelJSON.put("qntrlData", qntrlData);

                    // The script and bridge list tab models are nested inside configTabModel
                    // rather than placed at the top level.
                    JSONObject scriptListModel = new JSONObject();
                    scriptListModel.put("layoutName", "components/pta-config-scripts-tab");
                    configTabModel.put("scriptListModel", scriptListModel);


                    JSONObject bridgeListModel = new JSONObject();
                    bridgeListModel.put("layoutName", "components/pta-config-bridge-tab");
                    configTabModel.put("bridgeListModel", bridgeListModel);

                    modelJSON.put("configTabModel", configTabModel);

                    JSONObject bridgeDownloadModel = new JSONObject();
                    bridgeDownloadModel.put("layoutName", "components/pta-bridge-download");
                    modelJSON.put("bridgeDownloadModel",bridgeDownloadModel);
                }
                else
                {
                    modelJSON.put("CLIENTID", "");
                    modelJSON.put("CLIENTSECRET", "");
                }

                // A fixed three-entry tab list under the "application" router, added whether or
                // not the app is enabled.
                JSONObject tab1 = new JSONObject();
                tab1.put("name","tab1");
                tab1.put("title","Tab 1");

                JSONObject tab2 = new JSONObject();
                tab2.put("name","tab2");
                tab2.put("title","Tab 2");

                JSONObject tab3 = new JSONObject();
                tab3.put("name","tab3");
                tab3.put("title","Tab 3");

                JSONArray tabs = new JSONArray();
                tabs.put(tab1);
                tabs.put(tab2);
                tabs.put(tab3);

                JSONObject tabModel = new JSONObject();
                tabModel.put("routerName", "application");
                tabModel.put("tabs", tabs);

                modelJSON.put("tabModel", tabModel);

                modelJSON.put("REDIRECTURL", OAuthAppUtils.getRedirectURLForOAuth("ZohoCircuits", "PAM360"));
                // A new random state value is generated per render; the page copy and the session
                // copy are the same string, and each render overwrites the session attribute with
                // the newest value.
                UUID authCodeState = UUID.randomUUID();
                modelJSON.put("AUTHCODESTATE", authCodeState.toString());
                request.getSession().setAttribute("AUTHCODESTATE", authCodeState.toString());

                // The region list is added in every outcome of this view, enabled or not.
                modelJSON.put("REGIONS", Region.getRegionsForClient());

                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/zoho-circuits-configure");
                break;
            }

            // Smaller credentials dialog: same enabled check and empty-string fallback as the
            // configure view, but no tabs or state value.
            case "ZohoCircuitConfigureDialogView": 
            {
                modelJSON = PasstrixClientDataController.getViewData(requestProperties);
                if(OAuthAppUtils.getOAuthAppDetailsStatus(appName))
                {
                    ZohoCircuitsApp app = ZohoCircuitIntegrationUtils.getAppDetails(appName);
                    modelJSON.put("CLIENTID", app.getClientId());
                    modelJSON.put("CLIENTSECRET", app.getClientSecret());
                }
                else
                {
                    modelJSON.put("CLIENTID", "");
                    modelJSON.put("CLIENTSECRET", "");
                }
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/ZohoCircuitsConfigureDialog");
                break;
            }
            // Static views below only choose their layout and template and read nothing from the
            // request.
            case "ZohoCircuitsBridgeConfig" : {
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/zoho-circuits-bridge-config");
                break;
            }
            case "ZohoCircuitsAuditView" : 
            {
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/zoho-circuits-audit");
                break;
            }
            // Dialog for adding or editing a circuit. Workspace and organisation values always
            // come from the data cache; circuit fields are filled only for an editable existing
            // circuit.
            case "AddCircuitDialogView": 
            {
                QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
                String workspaceId = qntrlDataCache.getString("workspaceId");
                String orgName = qntrlDataCache.getString("orgName");
                // CIRCUITID here is the remote circuit id, not the numeric PAM id;
                // canManageQntrlCircuit maps one to the other before checking access.
                String circuitId = request.getParameter("CIRCUITID");
                // With no id the dialog opens empty for a new circuit; a refused id is audited and
                // also yields the empty dialog rather than an error.
                if(circuitId!=null && canManageQntrlCircuit(circuitId, userId, request))
                {
                    Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits","CIRCUITID"),circuitId,QueryConstants.EQUAL);
                    DataObject circuitDO = PersistenceHandler.getObjects("PAM_ZohoCircuits",criteria);
                    // If no row matches, the name, description and id keys stay absent and the
                    // dialog shows as for a new circuit.
                    if(circuitDO.containsTable("PAM_ZohoCircuits"))
                    {
                        Row circuitRow = circuitDO.getFirstRow("PAM_ZohoCircuits");
                        String circuitName = (String)circuitRow.get("CIRCUITNAME");
                        String description = (String) circuitRow.get("DESCRIPTION");
                        modelJSON.put("CIRCUITNAME", circuitName);
                        modelJSON.put("CIRCUITDESCRIPTION",description);
                        modelJSON.put("CIRCUITID", circuitId);
                    }
                }
                modelJSON.put("WORKSPACEID", workspaceId);
                modelJSON.put("ORGANIZATIONNAME", orgName);
                modelJSON.put("QNTRLAPIDOMAIN", ZohoCircuitIntegrationUtils.getQntrlAPIDomain());
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/addCircuitDialog");
                break;
            }
            // Passes the requested circuit id to the confirm page unchanged, along with the cached
            // workspace values and API domain.
            case "DeleteCircuit": 
            {
                QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
                String workspaceId = qntrlDataCache.getString("workspaceId");
                String orgName = qntrlDataCache.getString("orgName");

                String circuitId = request.getParameter("CIRCUITID");
                modelJSON.put("CIRCUITID", circuitId);

                modelJSON.put("WORKSPACEID", workspaceId);
                modelJSON.put("ORGANIZATIONNAME", orgName);
                modelJSON.put("QNTRLAPIDOMAIN", ZohoCircuitIntegrationUtils.getQntrlAPIDomain());
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/deleteCircuitConfirm");

                break;
            }
            // Passes PAMCIRCUITID through as the raw request string, null when the parameter is
            // absent.
            case "DeleteCircuitsScheduleConfirm": {
                modelJSON.put("layoutName", "components/delete-schedule-zoho-circuit");
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("PAMCIRCUITID", request.getParameter("PAMCIRCUITID"));
                break;
            }
            // Schedule dialog: a PAMCIRCUITID parameter means editing that circuit's schedule, no
            // parameter means a new schedule with default values.
            case "AddCircuitsSchedule":
            {
                modelJSON.put("layoutName", "components/Schedule-Report-Circuit-Dialog");
                modelJSON.put("templateName", "components/ScheduleDialogTemp");
                JSONObject menuDetails = new JSONObject();
                // A present but non-numeric parameter throws NumberFormatException here before any
                // access check.
                Long pamCircuitId = ((request.getParameter("PAMCIRCUITID"))!=null) ? Long.parseLong(request.getParameter("PAMCIRCUITID")):null;
                if(pamCircuitId!= null)
                {
                    // Editing needs manage rights on the circuit; refusal is audited and returns a
                    // model with only the two layout keys.
                    if(PTAAccess.canManage(pamCircuitId, userId))
                    {
                        // Loads the saved frequency, time and day so the dialog opens with the
                        // current settings selected.
                        menuDetails = getCircuitScheduleDetails(pamCircuitId);
                        String executionInput = ZohoCircuitIntegrationUtils.getExecutionInputJSONString(pamCircuitId);
                        modelJSON.put("executionInput",executionInput);
                        modelJSON.put("displaydata", menuDetails);
                        modelJSON.put("IS_EDIT",true);
                        Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits","PAMCIRCUITID"),pamCircuitId,QueryConstants.EQUAL);
                        DataObject circuitDO = PersistenceHandler.getObjects("PAM_ZohoCircuits",criteria);
                        if(circuitDO.containsTable("PAM_ZohoCircuits"))
                        {
                            Row circuitRow = circuitDO.getFirstRow("PAM_ZohoCircuits");
                            String circuitName = (String)circuitRow.get("CIRCUITNAME");
                            String description = (String) circuitRow.get("DESCRIPTION");
                            modelJSON.put("CIRCUITNAME", circuitName);
                            modelJSON.put("CIRCUITDESCRIPTION",description);
                            modelJSON.put("PAMCIRCUITID", pamCircuitId);
                        }
                        // Returns early, so this model never receives the pmpcp entry added after
                        // the switch.
                        return modelJSON;
                    }
                    else
                    {
                        // The refused path also returns directly and carries no pmpcp entry.
                        AuthorizationUtil.unauthorizedAccessAudit(request);
                        return modelJSON;
                    }
                }
                else
                {
                    modelJSON.put("IS_EDIT",false);
                    // For a new schedule only circuits owned by this user are offered in the
                    // process list.
                    menuDetails.put("processList", ZohoCircuitIntegrationUtils.getAllOwnedCircuitNames(userId));
                    menuDetails.put("hourly",true);
                    menuDetails.put("schtab1","");
                    // Defaults match what getCircuitScheduleDetails uses when nothing is stored:
                    // hourly mode, interval 1, monthly tab hidden.
                    menuDetails.put("hourlyInterval",1);
                    menuDetails.put("hourlyStartDate","");
                    menuDetails.put("monthly",false);
                    menuDetails.put("schtab2","hide");
                    // Day-of-month choices run 1 to 28 without zero padding in the label, with day
                    // 1 preselected.
                    menuDetails.put("dayOfMonth",getJSONObjectArray(1, 28, 1, false, 1));
                    Calendar cal = new GregorianCalendar();
                    int currMin = cal.get(Calendar.MINUTE);
                    int currHrs = cal.get(Calendar.HOUR_OF_DAY);
                    // Rounds the current minute up to the next multiple of five, wrapping to 0:
                    // minute 12 gives 15, minute 50 gives 55, minute 57 gives 0. A minute already
                    // on the step still moves ahead, so 10 gives 15.
                    int selectMin = (( currMin / 5 ) + 1) * 5 % 60;
                    // Only when the minute wrapped to 0 (current minute 55 or later) does the hour
                    // advance, with 23 wrapping to 0; at 23:57 the preselected time is 00:00.
                    int selectHrs = (currMin >= 55) ? ((currHrs+1) % 24) : currHrs;
                    // min and hrs hold the exact current time, while the dropdowns preselect the
                    // rounded values computed above.
                    menuDetails.put("min", currMin);
                    menuDetails.put("hrs", currHrs);
                    menuDetails.put("hours",getJSONObjectArray(0, 23, 1, true, selectHrs));
                    menuDetails.put("minutes",getJSONObjectArray(0, 55, 5, true, selectMin));
                    modelJSON.put("displaydata", menuDetails);
                }

                break;
            }
            // User view of processes: the process tab is always built with isManagePTARole false,
            // regardless of the user's roles.
            case "ZohoCircuitsUserView":
            {
                boolean isAppEnabled = OAuthAppUtils.getOAuthAppDetailsStatus(appName);
                // Cached workspace values and the process tab model are only added when the app is
                // enabled; the flags and user id below are added either way.
                if(isAppEnabled)
                {
                    JSONObject qntrlData = new JSONObject();
                    QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
                    String workspaceId = qntrlDataCache.getString("workspaceId");
                    String orgName = qntrlDataCache.getString("orgName");
                    qntrlData.put("pamServerURL", PersistenceHandler.getAccessURL());
                    qntrlData.put("workspaceId", workspaceId);
                    qntrlData.put("orgName", orgName);
                    qntrlData.put("qntrlAPIDomain", ZohoCircuitIntegrationUtils.getQntrlAPIDomain());
                    modelJSON.put("qntrlData", qntrlData);

                    processTabModel = new JSONObject();
                    processTabModel.put("isManagePTARole", false);
                    processTabModel.put("layoutName", "components/pta-process-tab");
                    processTabModel.put("USERID", "USERID="+userId);
                    modelJSON.put("processTabModel",processTabModel);
                }
                modelJSON.put("ISAPPENABLED", isAppEnabled);
                modelJSON.put("ISBRIDGECONFIGURED", ZohoCircuitIntegrationUtils.isBridgeConfigured());
                modelJSON.put("USERID", "USERID="+userId);
                modelJSON.put("layoutName", "components/zoho-circuits-user-view");
                modelJSON.put("templateName", "components/subForm");
                break;
            }
            // Execution log page for one process run; needs view rights on the circuit, not manage
            // rights.
            case "QntrlExecutionLogs":
            {
                // The parameter is required; a missing or non-numeric value throws before the
                // access check.
                Long pamCircuitId = Long.parseLong(request.getParameter("PAMCIRCUITID"));
                // A refused user gets CIRCUITABSENT true and the log layout, so the page shows the
                // same state as for a missing circuit.
                if(!PTAAccess.canView(pamCircuitId, userId))
                {
                    AuthorizationUtil.unauthorizedAccessAudit(request);
                    modelJSON.put("CIRCUITABSENT",true);
                    modelJSON.put("layoutName", "components/pta-execution-logs");
                    modelJSON.put("templateName", "components/subForm");
                    break;
                }
                String executionId = request.getParameter("EXECUTIONID");
                boolean isAppEnabled = OAuthAppUtils.getOAuthAppDetailsStatus(appName);
                if(isAppEnabled)
                {
                    JSONObject qntrlData = new JSONObject();
                    try
                    {
                        // A DataAccessException from the circuit lookup is caught and turned into
                        // CIRCUITABSENT; other exceptions propagate to the caller.
                        Row circuitRow = ZohoCircuitIntegrationUtils.getCircuitDetails(pamCircuitId);
                        String circuitId = circuitRow.getString("CIRCUITID");
                        QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
                        String workspaceId = qntrlDataCache.getString("workspaceId");
                        String orgName = qntrlDataCache.getString("orgName");
                        qntrlData.put("pamServerURL", PersistenceHandler.getAccessURL());
                        qntrlData.put("workspaceId", workspaceId);
                        qntrlData.put("orgName", orgName);
                        qntrlData.put("circuitId", circuitId);
                        // EXECUTIONID is passed through from the request as given, null when
                        // absent.
                        qntrlData.put("executionId", executionId);
                        qntrlData.put("qntrlAPIDomain", ZohoCircuitIntegrationUtils.getQntrlAPIDomain());
                        modelJSON.put("qntrlData", qntrlData);
                    }
                    catch (DataAccessException exception)
                    {
                        // qntrlData is not added in this case, so the page has only the absent
                        // flag to go on.
                        modelJSON.put("CIRCUITABSENT",true);
                    }
                }
                modelJSON.put("layoutName", "components/pta-execution-logs");
                modelJSON.put("templateName", "components/subForm");
                break;
            }
            // Builds the list of users who can receive ownership of processes: everyone with the
            // ManagePTAProcess role except the current user.
            case "TransferProcessOwnershipView":
            {
                String parentViewName = request.getParameter("parentViewName");
                String menuId = request.getParameter("menuId");
                modelJSON.put("menuId",menuId);
                modelJSON.put("viewName", viewName);
                // Map keyed by user id; each value is a string array from which the display text
                // below is built.
                Map<Long,String[]> ptaManagers = PMPUserUtil.getUsersContainingFeatureRole("ManagePTAProcess", true);
                // Removing the caller first makes otherAdminsPresent false when the caller is the
                // only manager.
                ptaManagers.remove(userId);
                boolean otherPTAManagersPresent = !(ptaManagers.isEmpty());
                modelJSON.put("otherAdminsPresent",otherPTAManagersPresent);
                // ADMINS is added only when someone else holds the role; otherwise the page relies
                // on otherAdminsPresent being false.
                if(otherPTAManagersPresent)
                {
                    JSONArray ptaManagersArray = new JSONArray();
                    for(Map.Entry<Long,String[]> entry: ptaManagers.entrySet()){
                        JSONObject ptaManagerObject = new JSONObject();
                        Long adminId = entry.getKey();
                        if(!userId.equals(adminId))
                        {
                            // The user id is used as both id and value of each option.
                            ptaManagerObject.put("id", adminId);
                            ptaManagerObject.put("value", adminId);
                            // The display text is the login name and then the full name.
                            ptaManagerObject.put("display",entry.getValue()[0]+" - "+entry.getValue()[1]);
                            ptaManagersArray.put(ptaManagerObject);
                        }
                    }
                    modelJSON.put("ADMINS",ptaManagersArray);
                }
                // The parent view name comes straight from the request, so it is encoded for
                // JavaScript before reaching the page.
                modelJSON.put("parentViewName", PasstrixliteUtil.encodeJavaScript(parentViewName));
                modelJSON.put("layoutName","components/transfer-process-ownership");
                modelJSON.put("templateName", "components/subForm");
                break;
            }
            // Lists the names of the selected processes that the logged-in user owns, for
            // confirmation before an ownership change.
            case "ListCompleteOwnedProcesses":
            {
                String loginUser = PasstrixliteUtil.getUserName(request);
                Long adminId = PersistenceHandler.getUserId(loginUser);
                // One PAMCIRCUITID parameter per selected process; each must parse as a long or
                // the request fails with NumberFormatException.
                String pamCircuitStrings [] = request.getParameterValues("PAMCIRCUITID");
                String description = request.getParameter("description");
                Long[] pamCircuits = new Long[0];
                if(pamCircuitStrings!=null)
                {
                    // More than 1000 ids are refused with IllegalArgumentException before any
                    // parsing or query.
                    int MAX_CIRCUITS = 1000;
                    if (pamCircuitStrings.length > MAX_CIRCUITS) {
                        throw new IllegalArgumentException("Too many circuit IDs provided.");
                    }
                    pamCircuits = new Long[pamCircuitStrings.length];
                    for(int i=0; i<pamCircuitStrings.length; i++)
                    {
                        pamCircuits[i] = Long.parseLong(pamCircuitStrings[i]);
                    }
                }
                ArrayList<Long> ownedCircuitIds = ZohoCircuitIntegrationUtils.getAllOwnedCircuitIds(adminId);
                ArrayList<Long> selectedPamCircuits = new ArrayList<>(Arrays.asList(pamCircuits));
                // Keeps only the ids the user owns: requested [5, 9] with owned [9, 12] leaves
                // [9]. Ids the user does not own are dropped silently.
                selectedPamCircuits.retainAll(ownedCircuitIds);
                Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits","PAMCIRCUITID"),selectedPamCircuits.toArray(new Long[0]),QueryConstants.IN);
                DataObject circuitDO = PersistenceHandler.getObjects("PAM_ZohoCircuits",criteria);
                // PROCESSES and description are added only when at least one owned row is found;
                // otherwise only the layout keys reach the page.
                if(circuitDO.containsTable("PAM_ZohoCircuits"))
                {
                    JSONArray processNamesArray = new JSONArray();
                    Iterator<Row> iterator = circuitDO.getRows("PAM_ZohoCircuits");
                    while (iterator.hasNext())
                    {
                        Row row = iterator.next();
                        String processName = (String) row.get("CIRCUITNAME");
                        JSONObject processNameObject = new JSONObject();
                        processNameObject.put("display",processName);
                        processNamesArray.put(processNameObject);
                    }
                    modelJSON.put("PROCESSES",processNamesArray);
                    modelJSON.put("description",description);
                }

                modelJSON.put("layoutName","components/list-owned-selected-processes");
                modelJSON.put("templateName", "components/subForm");
                break;
            }
            // Snapshot of one process: its name, owner, remote circuit id and the id of its latest
            // run; requires manage rights.
            case "ProcessSnapshot":
            {
                Long pamCircuitId = Long.parseLong(request.getParameter("PAMCIRCUITID"));
                
                // A refused user gets only the layout keys, so the page renders without circuit
                // data.
                if(!PTAAccess.canManage(pamCircuitId, userId))
                {
                    AuthorizationUtil.unauthorizedAccessAudit(request);
                    modelJSON.put("layoutName", "components/pta-process-snapshot");
                    modelJSON.put("templateName", "components/subForm");
                    break;
                }
                // EXECUTIONID is left out when the process has never run, which is how the page
                // knows there is no last run.
                String executionId = ZohoCircuitIntegrationUtils.getLastExecutionId(pamCircuitId);
                if(executionId!=null)
                {
                    modelJSON.put("EXECUTIONID",executionId);
                }
                String circuitName = ZohoCircuitIntegrationUtils.getCircuitName(pamCircuitId);
                Long ownerid = ZohoCircuitIntegrationUtils.getCircuitOwnerId(pamCircuitId);
                // The owner id is turned into a user name for display.
                String ownerName = PMPUtils.getUserName(ownerid);
                String circuitId = ZohoCircuitIntegrationUtils.getCircuitIdFromPamCircuitId(pamCircuitId);
                modelJSON.put("CIRCUITNAME",circuitName);
                modelJSON.put("OWNER",ownerName);
                // Like USERID, stored as a "PAMCIRCUITID=<id>" string, e.g. "PAMCIRCUITID=42".
                modelJSON.put("PAMCIRCUITID","PAMCIRCUITID="+pamCircuitId);
                modelJSON.put("CIRCUITID",circuitId);
                modelJSON.put("layoutName", "components/pta-process-snapshot");
                modelJSON.put("templateName", "components/subForm");
                break;
            }
            // Packs the request's execution and circuit ids with the cached workspace values into
            // qntrlData for the last-run page.
            case "LastExecutionView":
            {
                String executionId = request.getParameter("EXECUTIONID");
                String circuitId = request.getParameter("CIRCUITID");
                QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
                String workspaceId = qntrlDataCache.getString("workspaceId");
                String orgName = qntrlDataCache.getString("orgName");
                JSONObject qntrlData = new JSONObject();
                qntrlData.put("circuitId",circuitId);
                qntrlData.put("executionId", executionId);
                qntrlData.put("workspaceId", workspaceId);
                qntrlData.put("orgName", orgName);
                modelJSON.put("qntrlData",qntrlData);
                modelJSON.put("layoutName", "components/pta-last-execution");
                modelJSON.put("templateName", "components/subForm");
                break;
            }
            case "UpdatePAMURLInBridge":
            {
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/pta-bridge-url-update");
                break;
            }
            // Passes the bridgeId request value through for the key regeneration dialog.
            case "RegenerateQntrlBridgeAPIKey":
            {
                String bridgeId = request.getParameter("bridgeId");
                modelJSON.put("BRIDGEID",bridgeId);
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/pta-config-bridge-regen");
                break;
            }
            // Compares the bridge's stored version with the latest known version to decide whether
            // the upgrade dialog offers an upgrade.
            case "UpgradeQntrlBridge":
            {
                String bridgeId = request.getParameter("bridgeId");
                modelJSON.put("BRIDGEID",bridgeId);

                // bridgeId must be numeric; a missing or non-numeric value throws
                // NumberFormatException.
                Long bridgeIdLong = Long.parseLong(bridgeId);
                JSONObject bridgeDetails = ZohoCircuitIntegrationUtils.getBridgeDetails(bridgeIdLong);
                String bridgeCurrentVersion = bridgeDetails.getString("VERSION");
                // Reads a static field of the bridge list controller; while it is null the latest
                // version is shown as "Unknown".
                String bridgeLatestVersion = (ZohoCircuitsBridgeListController.latestBridgeVersion == null) ? "Unknown" : ZohoCircuitsBridgeListController.latestBridgeVersion;

                // Exact string comparison: "2.1" against "2.1" reports no upgrade needed, while
                // any difference, including a latest version of "Unknown", reports an upgrade from
                // the current to the latest version.
                if( bridgeLatestVersion.equals(bridgeCurrentVersion) )
                {
                    modelJSON.put("UPGRADEMESSAGE", I18NUserUtil.getMsg("java.pta.bridge.upgradeMessage.notneeded.description",new Object[0]));
                    modelJSON.put("UPGRADEREQUIRED", false);
                }
                else
                {
                    modelJSON.put("UPGRADEMESSAGE", I18NUserUtil.getMsg("java.pta.bridge.upgradeMessage.description",new Object[]{bridgeCurrentVersion, bridgeLatestVersion}));
                    modelJSON.put("UPGRADEREQUIRED", true);
                }

                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/pta-config-bridge-upgrade");
                break;
            }
            case "QntrlBridgeHostnameRestriction":
            {
                String bridgeId = request.getParameter("bridgeId");
                String hostNameCSV = ZohoCircuitIntegrationUtils.getBridgeHostNameCSV(bridgeId);
                // A bridge with no restriction stored yields null, which is sent to the page as an
                // empty string.
                hostNameCSV = (hostNameCSV == null) ? "" : hostNameCSV;

                modelJSON.put("BRIDGEID", bridgeId);
                modelJSON.put("HOSTNAMECSV", hostNameCSV);
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/pta-config-bridge-hostname-restrict");
                break;
            }
            case "DisablePTAConfirm":
            {
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/pta-disable-integ-confirm");
                break;
            }
            // Unknown view names leave modelJSON empty apart from pmpcp.
            default:break;
        }
        // Added to every model that reaches this point; the early returns in the schedule branch
        // skip it.
        modelJSON.put("pmpcp", pmpcp);
        return modelJSON;
    }
    
    /**
     * Builds dropdown options from start to end inclusive in steps of dif, which must be positive
     * for the loop to end. Values below 10 are zero-padded in value always and in dispVal only
     * when appendZero is true: for dayOfMonth index 7 gives value "07", dispVal "7". Only the
     * entry equal to selVal is marked selected, so a selVal off the step, such as minute 57 with
     * step 5, selects nothing.
     */
    public static JSONArray getJSONObjectArray(int start, int end, int dif, boolean appendZero, int selVal){

        JSONArray arr = new JSONArray();
        for(int index=start; index<=end;index+=dif){
            JSONObject obj = new JSONObject();
            String value = (index<10) ? "0"+index:""+index;
            String dispVal = ((appendZero)?value:""+index);
            boolean selected = (index == selVal);
            obj.put("value", value);
            obj.put("dispVal", dispVal);
            obj.put("selected", selected);
            arr.put(obj);
        }
        return arr;
    }
    
    /**
     * Maps the remote circuit id to the PAM circuit id and asks PTAAccess whether the user may
     * manage it, auditing a refusal. If the mapping throws, pamCircuitId stays null and that null
     * is what canManage receives.
     */
    private static boolean canManageQntrlCircuit(String circuitId, Long userId, HttpServletRequest request)
    {
        Long pamCircuitId = null;
        try{
            pamCircuitId = ZohoCircuitIntegrationUtils.getPAMCircuitId(circuitId);
        }
        catch(Exception e){
        }
        if(!PTAAccess.canManage(pamCircuitId, userId))
        {
            // The refusal is audited here, so callers only need to act on the false result.
            AuthorizationUtil.unauthorizedAccessAudit(request);
            return false;
        }
        return true;
    }
    
    /**
     * Reads the stored schedule for one circuit into the same keys the new-schedule defaults use,
     * so the dialog fills either way. An empty object comes back when no schedule row exists.
     */
    public static JSONObject getCircuitScheduleDetails(Long pamCircuitId) throws Exception
    {
        JSONObject scheduleDetails = new JSONObject();
        // Selects only the columns used below, filtered to this circuit.
        SelectQuery scheduleTaskQuery = new SelectQueryImpl(Table.getTable("PAM_ZohoCircuitsScheduleTask"));
        scheduleTaskQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask","PAMCIRCUITID"));
        scheduleTaskQuery.setCriteria(new Criteria(Column.getColumn("PAM_ZohoCircuitsScheduleTask","PAMCIRCUITID"),pamCircuitId,QueryConstants.EQUAL));
        scheduleTaskQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask","SCHEDULETYPE"));
        scheduleTaskQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask","SCHEDULECIRCUIT_TYPE"));
        scheduleTaskQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask","SKIP_FREQUENCY"));
        scheduleTaskQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask","TASKINSTANCE_ID"));
        DataObject scheduleTaskDO = PersistenceHandler.persistence.get(scheduleTaskQuery);
        if(scheduleTaskDO.containsTable("PAM_ZohoCircuitsScheduleTask"))
        {
            Iterator<Row> iterator = scheduleTaskDO.getRows("PAM_ZohoCircuitsScheduleTask");
            // Only the first schedule row is used; any further rows for the same circuit are
            // ignored.
            if(iterator.hasNext())
            {
                Row row = iterator.next();
                // Any schedule type other than exactly "Hourly" is treated as monthly. A null
                // SCHEDULETYPE would throw here.
                boolean isHourly =row.get("SCHEDULETYPE").equals("Hourly");
                scheduleDetails.put("processName", row.getString("SCHEDULECIRCUIT_TYPE"));

                scheduleDetails.put("pamCircuitId",pamCircuitId);
                scheduleDetails.put("hourly", isHourly);
                // schtab1 and schtab2 are opposites: the tab for the unused mode gets "hide".
                scheduleDetails.put("schtab1", (isHourly)?"":"hide");
                // A null SKIP_FREQUENCY falls back to an interval of 1, matching the new-schedule
                // default.
                scheduleDetails.put("hourlyInterval",(row.get("SKIP_FREQUENCY")!=null)?row.get("SKIP_FREQUENCY"):1);
                scheduleDetails.put("hourlyStartDate","");
                scheduleDetails.put("monthly",!isHourly);
                scheduleDetails.put("schtab2", (isHourly)?"hide":"");
                Long taskInstanceId = row.getLong("TASKINSTANCE_ID");
                Calendar cal1 = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                // The next run time is fetched from the scheduler by task instance id and drives
                // both the date string and the preselected hour and minute.
                Timestamp nextRunTime = PasstrixAPIFactory.getSchedulerAPI().getScheduleTimeByInstanceId(taskInstanceId);
                Date dat = new Date(nextRunTime.getTime());
                cal1.setTime(new Date(nextRunTime.getTime()));
                // The date is stored as MM/dd/yyyy under the key "SimpleDateFormat", e.g.
                // "03/07/2024" style strings.
                scheduleDetails.put("SimpleDateFormat", sdf.format(dat));
                // Looks up the schedule id for the instance, then that schedule's calendar, to
                // recover the configured day of month.
                JSONObject calDet= PasstrixAPIFactory.getSchedulerAPI().getCalendarbySchId(PasstrixAPIFactory.getSchedulerAPI().getScheduleIdByInstanceId(taskInstanceId));
                // dayOfMonth is only added when the calendar lookup reports "Success"; otherwise
                // the key is absent from the result.
                if("Success".equals(calDet.get("status"))){
                    scheduleDetails.put("dayOfMonth", getJSONObjectArray(1, 28, 1, false, (int)calDet.get("DAYOFMONTH")));
                }
                // The exact stored minute and hour are sent as min and hrs, as in the new-schedule
                // path.
                scheduleDetails.put("min", cal1.get(Calendar.MINUTE));
                scheduleDetails.put("hrs", cal1.get(Calendar.HOUR_OF_DAY));
                scheduleDetails.put("hours",getJSONObjectArray(0, 23, 1, true, cal1.get(Calendar.HOUR_OF_DAY)));
                // The minute dropdown steps by five, so a stored minute that is not a multiple of
                // five leaves no entry selected while min still holds the exact value.
                scheduleDetails.put("minutes",getJSONObjectArray(0, 55, 5, true, cal1.get(Calendar.MINUTE)));
            }
        }
        return scheduleDetails;
    }
}
