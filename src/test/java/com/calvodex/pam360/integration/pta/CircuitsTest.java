/*
 * Checks how privileged processes (circuits) are shared, listed, mapped to resources, audited and
 * handed to new owners through PTAWebAPIRequestMethods, views, PTAAccess and
 * CircuitsListMenuHandler. Before each test the circuits are cleared, the app details are saved,
 * and one circuit is created: remote id c-1, named Rotate root, owned by admin. The users admin,
 * manager, operator and guest hold different rights. Admin and manager can own circuits and
 * receive them, operator can be shared with but cannot manage even a circuit it owns, and guest
 * has no PTA role. Results are read back from the share, mapping, audit and circuit tables and
 * from audit counts.
 */
package com.calvodex.pam360.integration.pta;

import static com.calvodex.pam360.PTATestSupport.audits;
import static com.calvodex.pam360.PTATestSupport.circuit;
import static com.calvodex.pam360.PTATestSupport.clearCircuits;
import static com.calvodex.pam360.PTATestSupport.request;
import static com.calvodex.pam360.PTATestSupport.sql;
import static com.calvodex.pam360.PTATestSupport.userId;
import static com.calvodex.pam360.PTATestSupport.value;
import static com.calvodex.pam360.PTATestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.integration.pta.utils.PTAAccess;
import com.calvodex.pam360.menuhandler.CircuitsListMenuHandler;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CircuitsTest {
    /**
     * Local PAMCIRCUITID of c-1, as returned by circuit(). Requests pass the local id as
     * PAMCIRCUITID and the remote id as CIRCUITID or circuitid.
     */
    private long rotate;

    @BeforeEach
    void circuits() throws Exception {
        clearCircuits();
        PTAWebAPIRequestMethods.saveZohoCircuitsAppDetails(request("admin", "clientId", "c", "clientSecret", "s", "region", "us"));
        rotate = circuit("c-1", "Rotate root", "admin");
    }

    private static boolean success(JSONObject response) {
        return response.getBoolean("IS_SUCCESS");
    }

    @Test
    void sharingLetsTheUserViewTheCircuitAndRevokingTakesItBack() throws Exception {
        String id = String.valueOf(rotate);
        // Granting stores the granting admin in SHAREDBY and logs one share audit. The operator
        // can then open the execution logs, which name the remote circuit c-1.
        assertTrue(success(PTAWebAPIRequestMethods.grantShareCircuit(request("admin", "PAMCIRCUITID", id, "USER_ID", "" + userId("operator")))));
        assertEquals(userId("admin"), value("SELECT SHAREDBY FROM PAM_CircuitUserShare WHERE USERID=?", userId("operator")));
        assertEquals(1, audits(PAMAuditConstants.sharedPrivilegedProcess));
        assertEquals("c-1", view("QntrlExecutionLogs", request("operator", "PAMCIRCUITID", id)).getJSONObject("qntrlData").getString("circuitId"));

        // After revoking, the same view reports the circuit as absent for the operator.
        assertTrue(success(PTAWebAPIRequestMethods.revokeShareCircuit(request("admin", "PAMCIRCUITID", id, "USER_ID", "" + userId("operator")))));
        assertEquals(1, audits(PAMAuditConstants.revokedPrivilegedProcess));
        assertTrue(view("QntrlExecutionLogs", request("operator", "PAMCIRCUITID", id)).getBoolean("CIRCUITABSENT"));
    }

    @Test
    void onlyTheManagingOwnerSharesAndOnlyWithAnotherPTAUser() throws Exception {
        String id = String.valueOf(rotate);
        // Sharing with oneself or with a user without a PTA role fails but is not audited as
        // unauthorized. A non-owner manager who tries to grant or revoke is audited each time, two
        // audits in all. No share row is written in any of these cases.
        assertFalse(success(PTAWebAPIRequestMethods.grantShareCircuit(request("admin", "PAMCIRCUITID", id, "USER_ID", "" + userId("admin")))));
        assertFalse(success(PTAWebAPIRequestMethods.grantShareCircuit(request("admin", "PAMCIRCUITID", id, "USER_ID", "" + userId("guest")))));
        assertEquals(0, audits(AuthorizationUtil.UNAUTHORIZED_ACCESS));
        assertFalse(success(PTAWebAPIRequestMethods.grantShareCircuit(request("manager", "PAMCIRCUITID", id, "USER_ID", "" + userId("operator")))));
        assertFalse(success(PTAWebAPIRequestMethods.revokeShareCircuit(request("manager", "PAMCIRCUITID", id, "USER_ID", "" + userId("operator")))));
        assertEquals(2, audits(AuthorizationUtil.UNAUTHORIZED_ACCESS));
        assertEquals(0L, value("SELECT COUNT(*) FROM PAM_CircuitUserShare"));

        // Owning a circuit is not enough: operator neither manages its own circuit nor counts as
        // its managing owner. canView is false for a circuit that is neither owned nor shared, and
        // for an id with no circuit.
        long operatorsOwn = circuit("c-2", "Operators own", "operator");
        assertFalse(PTAAccess.canManage(operatorsOwn, userId("operator")));
        assertFalse(PTAAccess.isManagingOwner(request("operator"), operatorsOwn));
        assertFalse(PTAAccess.canView(rotate, userId("operator")));
        assertFalse(PTAAccess.canView(rotate + 1000, userId("admin")));
        assertFalse(PTAAccess.hasPTARole(userId("guest")));
    }

    @Test
    void theOwnerGetsEveryTableActionAndASharedUserThePreview() throws Exception {
        // The share row is inserted directly in the order circuit, shared user, sharer, which
        // skips the grant call and its audit.
        sql("INSERT INTO PAM_CircuitUserShare VALUES (?, ?, ?)", rotate, userId("operator"), userId("admin"));
        JSONArray owners = PTAWebAPIRequestMethods.getZohoCircuitsTableActionsList(request("admin", "PAMCIRCUITID", "" + rotate, "CIRCUITID", "c-1"));
        // The owner gets six actions. The fourth is the share dialog, titled with the circuit name
        // and the owner's login, with params that start with the share operation type. A user the
        // circuit is shared with gets one read-only preview.
        assertEquals(6, owners.length());
        assertEquals("Share Rotate root owned by admin to other users", owners.getJSONObject(3).getJSONObject("dialogConfig").getString("title"));
        assertTrue(owners.getJSONObject(3).getString("params").startsWith("OPERATIONTYPE=circuitUserShare&"));
        JSONArray shared = PTAWebAPIRequestMethods.getZohoCircuitsTableActionsList(request("operator", "PAMCIRCUITID", "" + rotate, "CIRCUITID", "c-1"));
        assertEquals(1, shared.length());
        assertTrue(shared.getJSONObject(0).getBoolean("isReadOnly"));
    }

    @Test
    void circuitListNamesAndOwnedCircuits() throws Exception {
        assertFalse(PTAWebAPIRequestMethods.checkZohoCircuitsList(request("admin")).getBoolean("isEmpty"));
        // A taken name answers failure with a message and a free name answers success, so success
        // means the name can be used.
        JSONObject taken = PTAWebAPIRequestMethods.circuitNameExists(request("admin", "circuitName", "Rotate root"));
        assertFalse(success(taken));
        assertEquals("A privileged process with this name already exists", taken.getString("MESSAGE"));
        assertTrue(success(PTAWebAPIRequestMethods.circuitNameExists(request("admin", "circuitName", "Free name"))));
        circuit("c-2", "Managers own", "manager");
        // getOwnedCircuits lists only the caller's circuits; the manager's circuit is left out.
        JSONArray owned = PTAWebAPIRequestMethods.getOwnedCircuits(request("admin")).getJSONArray("PROCESSES");
        assertEquals(1, owned.length());
        assertEquals("Rotate root", owned.getJSONObject(0).getString("display"));
        clearCircuits();
        // isEmpty turns true only once the circuits are cleared.
        assertTrue(PTAWebAPIRequestMethods.checkZohoCircuitsList(request("admin")).getBoolean("isEmpty"));
    }

    /**
     * Packs flat triples of circuit_id, resource_name and account_name into the JSON array sent as
     * customData. The entry count must be a multiple of three, since each step reads i + 1 and i +
     * 2.
     */
    private static String mapping(String... entries) {
        JSONArray mappings = new JSONArray();
        for (int i = 0; i < entries.length; i += 3) {
            mappings.put(new JSONObject().put("circuit_id", entries[i]).put("resource_name", entries[i + 1]).put("account_name", entries[i + 2]));
        }
        return mappings.toString();
    }

    @Test
    void resourceMappingsAreReplacedOnlyByAValidSet() throws Exception {
        // A second circuit and two resources, each with a root account, provide valid and invalid
        // mapping targets.
        circuit("c-2", "Other", "admin");
        for (String resource : new String[] {"db1", "db2"}) {
            long resourceId = sql("INSERT INTO Ptrx_Resources (RESOURCENAME, OWNERID) VALUES (?, ?)", resource, userId("admin"));
            sql("INSERT INTO Ptrx_Accounts (RESOURCEID, LOGINNAME) VALUES (?, 'root')", resourceId);
        }
        String mapped = "SELECT COUNT(*) FROM PAM_ResourceCircuitMapping WHERE PAMCIRCUITID=" + rotate;
        // A second save replaces the first rather than adding to it: one mapping and then two
        // leave a count of two, not three.
        assertEquals("SUCCESS", PTAWebAPIRequestMethods.saveCircuitResourceMapping(request("admin", "customData", mapping("c-1", "db1", "root"))).get("response"));
        assertEquals("SUCCESS", PTAWebAPIRequestMethods.saveCircuitResourceMapping(
                request("admin", "customData", mapping("c-1", "db1", "root", "c-1", "db2", "root"))).get("response"));
        assertEquals(2L, value(mapped));
        // A set spanning two circuits, an account the resource lacks, and a request with no
        // customData are all refused. The refused saves leave the two earlier mappings in place.
        for (String refused : new String[] {mapping("c-1", "db1", "root", "c-2", "db2", "root"), mapping("c-1", "db1", "nobody")}) {
            assertEquals("FAILURE", PTAWebAPIRequestMethods.saveCircuitResourceMapping(request("admin", "customData", refused)).get("response"));
        }
        assertEquals("FAILURE", PTAWebAPIRequestMethods.saveCircuitResourceMapping(request("admin")).get("response"));
        assertEquals(2L, value(mapped));
    }

    @Test
    void aRunIsAuditedForAViewerAndShownInTheSnapshot() throws Exception {
        sql("INSERT INTO PAM_CircuitUserShare VALUES (?, ?, ?)", rotate, userId("operator"), userId("admin"));
        // The run is reported with the remote circuit id and the execution id, both under
        // lower-case parameter names.
        PTAWebAPIRequestMethods.auditPTAActions(request("operator", "circuitid", "c-1", "executionid", "ex-7"));
        assertEquals(1, audits(PAMAuditConstants.executedPrivilegedProcess));
        // The snapshot, read by the owner, shows the reported execution id with the owner and
        // circuit details.
        JSONObject snapshot = view("ProcessSnapshot", request("admin", "PAMCIRCUITID", "" + rotate));
        assertEquals("ex-7", snapshot.getString("EXECUTIONID"));
        assertEquals("Ada Admin", snapshot.getString("OWNER"));
        assertEquals("c-1", snapshot.getString("CIRCUITID"));
        assertEquals("Rotate root", snapshot.getString("CIRCUITNAME"));

        // A run reported by guest, who cannot view the circuit, adds no run audit and no
        // PAM_CircuitAudit row. It adds only one unauthorized-access audit.
        PTAWebAPIRequestMethods.auditPTAActions(request("guest", "circuitid", "c-1", "executionid", "ex-8"));
        assertEquals(1, audits(PAMAuditConstants.executedPrivilegedProcess));
        assertEquals(1, audits(AuthorizationUtil.UNAUTHORIZED_ACCESS));
        assertEquals(1L, value("SELECT COUNT(*) FROM PAM_CircuitAudit"));
    }

    @Test
    void ownershipMovesOnlyTheCallersCircuitsToAnotherManager() throws Exception {
        long managers = circuit("c-2", "Managers own", "manager");
        sql("INSERT INTO PAM_CircuitUserShare VALUES (?, ?, ?)", rotate, userId("operator"), userId("admin"));
        sql("INSERT INTO PAM_CircuitAudit (PAMCIRCUITID, EXECUTIONID, OWNERID) VALUES (?, 'ex-1', ?)", rotate, userId("admin"));
        // Candidate new owners are shown as login, a dash and full name, and manager comes first.
        JSONArray admins = view("TransferProcessOwnershipView", request("admin")).getJSONArray("ADMINS");
        assertEquals("manager - Max Manager", admins.getJSONObject(0).getString("display"));
        // Two PAMCIRCUITID values are sent, but only the caller's own circuit is listed.
        JSONObject selected = view("ListCompleteOwnedProcesses", request("admin", "PAMCIRCUITID", "" + rotate, "PAMCIRCUITID", "" + managers));
        assertEquals(1, selected.getJSONArray("PROCESSES").length());

        // Transferring to oneself or to operator fails.
        for (String target : new String[] {"admin", "operator"}) {
            assertFalse(success(PTAWebAPIRequestMethods.transferProcessOwnership(request("admin", "admin", "" + userId(target), "PAMCIRCUITID", "" + rotate))));
        }
        // The manager names both circuits and the call succeeds. c-1 still keeps admin as its
        // owner, because only the caller's own circuits move.
        assertTrue(success(PTAWebAPIRequestMethods.transferProcessOwnership(
                request("manager", "admin", "" + userId("admin"), "PAMCIRCUITID", "" + rotate, "PAMCIRCUITID", "" + managers))));
        assertEquals(userId("admin"), value("SELECT OWNERID FROM PAM_ZohoCircuits WHERE PAMCIRCUITID=?", rotate));
        // Moving c-1 to manager also rewrites the SHAREDBY of its shares and the OWNERID of its
        // run audits. Each table holds one row here, so the queries need no filter.
        assertTrue(success(PTAWebAPIRequestMethods.transferProcessOwnership(request("admin", "admin", "" + userId("manager"), "PAMCIRCUITID", "" + rotate))));
        assertEquals(userId("manager"), value("SELECT OWNERID FROM PAM_ZohoCircuits WHERE PAMCIRCUITID=?", rotate));
        assertEquals(userId("manager"), value("SELECT SHAREDBY FROM PAM_CircuitUserShare"));
        assertEquals(userId("manager"), value("SELECT OWNERID FROM PAM_CircuitAudit"));
    }

    @Test
    void circuitDialogsAnswerTheOwnerOnly() throws Exception {
        // The dialog reads the workspace id from the shared QntrlDataCache, so the id is put there
        // first.
        QntrlDataCache.getInstance().put("workspaceId", "ws-1");
        JSONObject dialog = view("AddCircuitDialogView", request("admin", "CIRCUITID", "c-1"));
        assertEquals("Rotate root description", dialog.getString("CIRCUITDESCRIPTION"));
        assertEquals("ws-1", dialog.getString("WORKSPACEID"));
        // A non-owner gets the dialog without circuit details and causes one unauthorized-access
        // audit.
        assertFalse(view("AddCircuitDialogView", request("manager", "CIRCUITID", "c-1")).has("CIRCUITNAME"));
        assertEquals(1, audits(AuthorizationUtil.UNAUTHORIZED_ACCESS));
        assertEquals("c-1", view("DeleteCircuit", request("admin", "CIRCUITID", "c-1")).getString("CIRCUITID"));
        JSONObject last = view("LastExecutionView", request("admin", "CIRCUITID", "c-1", "EXECUTIONID", "ex-1")).getJSONObject("qntrlData");
        assertEquals("ex-1", last.getString("executionId"));
    }

    @Test
    void menuRowsKeepGrantOrRevokeByAccess() throws Exception {
        CircuitsListMenuHandler handler = new CircuitsListMenuHandler();
        ViewContext context = new ViewContext("CircuitToUserSharedFilterTable", request("admin"));
        TransformerContext noAccess = new TransformerContext(Map.of("ACCESSTYPE", "No Access"));
        TransformerContext access = new TransformerContext(Map.of("ACCESSTYPE", "Execute"));
        // Both menu rows are driven by ACCESSTYPE. On a No Access row, grant answers 1 and revoke
        // 0; on an Execute row the answers are reversed.
        assertEquals(1, handler.handleMenuItem("CircuitGrantMenu", context, noAccess));
        assertEquals(0, handler.handleMenuItem("CircuitRevokeMenu", context, noAccess));
        assertEquals(0, handler.handleMenuItem("CircuitGrantMenu", context, access));
        assertEquals(1, handler.handleMenuItem("CircuitRevokeMenu", context, access));
        assertEquals("userViewAction", handler.getExtraOptions("CircuitsListActionsMenuItem", context, access).getString("action"));
        assertEquals("executeAction", handler.getExtraOptions("CircuitsListExecuteMenuItem", context, access).getString("executeCircuitAction"));
        assertEquals("Grant", handler.getExtraOptions("CircuitGrantMenu", context, access).getString("displayName"));
        assertEquals("hand revoke parentClass", handler.getExtraOptions("CircuitRevokeMenu", context, access).getString("cssClass"));
    }
}
