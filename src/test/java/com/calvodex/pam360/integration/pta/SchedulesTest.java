/*
 * Integration tests for circuit schedules, driving the PTAWebAPIRequestMethods save, toggle and
 * delete endpoints, the schedule views and CircuitsListMenuHandler with mock requests from the
 * users "admin" and "manager". Results are checked by SQL on the schedule tables and by counting
 * audit rows. Before each test the setup clears circuits, creates a workspace through
 * QntrlConnector, caches its id and the org name in QntrlDataCache, and registers circuit c-1,
 * owned by admin, whose id every test keys on. The helpers save, instance and makeDue build a
 * schedule request, find the stored task instance and force the scheduler to run.
 */
package com.calvodex.pam360.integration.pta;

import static com.calvodex.pam360.PTATestSupport.audits;
import static com.calvodex.pam360.PTATestSupport.authorize;
import static com.calvodex.pam360.PTATestSupport.circuit;
import static com.calvodex.pam360.PTATestSupport.clearCircuits;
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
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsBearerToken;
import com.calvodex.pam360.menuhandler.CircuitsListMenuHandler;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class SchedulesTest {
    /**
     * PAMCIRCUITID of circuit c-1, set anew before each test; the schedule lookups and the edit,
     * delete, view and menu requests all use it.
     */
    private long rotate;

    @BeforeEach
    void scheduledCircuit() throws Exception {
        // Runs first because later assertions count rows across whole tables, such as exactly one
        // schedule task or one task instance.
        clearCircuits();
        authorize(true);
        String token = ZohoCircuitsBearerToken.getToken().getAccessToken().getTokenValue();
        QntrlDataCache.getInstance().put("orgName", "pamorg");
        // The workspace is created with the access token fetched just above, and the id it returns
        // is cached next to the org name before the circuit is registered.
        QntrlDataCache.getInstance().put("workspaceId",
                QntrlConnector.call("POST", service().url() + "/api/v1/pamorg/workspaces", token, "name", "PAM").getString("id"));
        rotate = circuit("c-1", "Rotate root", "admin");
    }

    /**
     * Starts from an hourly schedule every 2 hours at 03:10. The extra fields are read as
     * name/value pairs, and setParameter replaces a base field of the same name, so save(...,
     * "hours", "25") turns 03 into 25. An odd count of fields throws at fields[i + 1].
     */
    private static JSONObject save(String user, String... fields) throws Exception {
        MockHttpServletRequest request = request(user, "hourlyInterval", "2", "hours", "03", "minutes", "10");
        for (int i = 0; i < fields.length; i += 2) {
            request.setParameter(fields[i], fields[i + 1]);
        }
        return PTAWebAPIRequestMethods.saveZohoCircuitsScheduleDetails(request);
    }

    /**
     * Task instance of c-1's schedule; comparing it before and after an edit shows whether the
     * schedule was replaced or kept.
     */
    private Long instance() throws Exception {
        return (Long) value("SELECT TASKINSTANCE_ID FROM PAM_ZohoCircuitsScheduleTask WHERE PAMCIRCUITID=?", rotate);
    }

    @Test
    void aNewScheduleIsStoredOncePerProcess() throws Exception {
        JSONObject saved = save("admin", "PROCESSNAME", "Rotate root", "inputJSON", "{\"host\":\"db1\"}");
        assertTrue(saved.getBoolean("isSuccess"));
        assertEquals("Schedule added successfully", saved.getString("message"));
        assertEquals("Rotate root", value("SELECT EXECUTIONNAME FROM PAM_CircuitExecutionInput WHERE PAMCIRCUITID=?", rotate));
        // The hourlyInterval of 2 from save's base fields is stored as the skip frequency.
        assertEquals("2", value("SELECT SKIP_FREQUENCY FROM PAM_ZohoCircuitsScheduleTask WHERE TASKINSTANCE_ID=?", instance()));
        assertEquals("admin", value("SELECT CREATEDUSERFULLNAME FROM Ptrx_ScheduleUserMapping WHERE INSTANCEID=?", instance()));
        assertEquals("Rotate root", value("SELECT DISPLAYNAME FROM Ptrx_ScheduleDisplayName WHERE INSTANCEID=?", instance()));
        // 3 is the status straight after saving; the pause test shows a toggle turns it into 4,
        // under which due runs are skipped.
        assertEquals(3, value("SELECT ADMIN_STATUS FROM Ptrx_TaskInstance WHERE INSTANCEID=?", instance()));
        assertEquals(1, audits(AuditConstants.scheduleCreated));

        // A second save for the same process name is refused even though its input differs.
        saved = save("admin", "PROCESSNAME", "Rotate root", "inputJSON", "{}");
        assertEquals("Schedule already exists for this process", saved.getString("message"));
        circuit("c-2", "Other", "admin");
        // Saving for circuit c-2 fails without inputJSON, and also fails for manager, who does not
        // own it; the count below proves neither stored a task.
        assertFalse(save("admin", "PROCESSNAME", "Other").getBoolean("isSuccess"));
        assertFalse(save("manager", "PROCESSNAME", "Other", "inputJSON", "{}").getBoolean("isSuccess"));
        assertEquals(1L, value("SELECT COUNT(*) FROM PAM_ZohoCircuitsScheduleTask"));
    }

    @Test
    void editingReplacesTheInputAndTheScheduleAndTheDialogShowsThem() throws Exception {
        save("admin", "PROCESSNAME", "Rotate root", "inputJSON", "{\"v\":1}");
        Long first = instance();
        // An edit names the circuit by PAMCIRCUITID instead of PROCESSNAME and switches to monthly
        // on day 5, keeping 03:10 from the base fields.
        assertTrue(save("admin", "PAMCIRCUITID", "" + rotate, "inputJSON", "{\"v\":2}", "monthly", "true", "dayOfMonth", "5").getBoolean("isSuccess"));
        // The edit makes a new task instance, and the count of 1 shows the old one was removed
        // rather than left beside it.
        assertNotEquals(first, instance());
        assertEquals(1L, value("SELECT COUNT(*) FROM Ptrx_TaskInstance"));
        assertEquals(1, audits(AuditConstants.scheduleModified));

        JSONObject dialog = view("AddCircuitsSchedule", request("admin", "PAMCIRCUITID", "" + rotate));
        assertTrue(dialog.getBoolean("IS_EDIT"));
        assertEquals("{\"v\":2}", dialog.getString("executionInput"));
        assertEquals("Rotate root", dialog.getString("CIRCUITNAME"));
        JSONObject display = dialog.getJSONObject("displaydata");
        assertTrue(display.getBoolean("monthly"));
        // hrs 3 and min 10 are the base fields "03" and "10" read back as numbers.
        assertEquals(3, display.getInt("hrs"));
        assertEquals(10, display.getInt("min"));
        // Day 5 is at index 4, so the day list starts at day 1.
        assertTrue(display.getJSONArray("dayOfMonth").getJSONObject(4).getBoolean("selected"));

        // Without PAMCIRCUITID the dialog opens for a new schedule and offers the circuits as
        // processes, c-1 first.
        JSONObject blank = view("AddCircuitsSchedule", request("admin"));
        assertFalse(blank.getBoolean("IS_EDIT"));
        assertEquals("Rotate root", blank.getJSONObject("displaydata").getJSONArray("processList").getJSONObject(0).getString("value"));
    }

    @Test
    void aMistypedEditIsRefusedAndTheRunningScheduleStays() throws Exception {
        save("admin", "PROCESSNAME", "Rotate root", "inputJSON", "{}");
        Long first = instance();
        // Hourly interval 0, and monthly without a dayOfMonth, both fail the check on the schedule
        // fields.
        for (String[] mistyped : new String[][] {{"hourlyInterval", "0"}, {"monthly", "true"}}) {
            JSONObject refused = save("admin", "PAMCIRCUITID", "" + rotate, "inputJSON", "{}", mistyped[0], mistyped[1]);
            assertEquals("Schedule date is not specified", refused.getString("message"));
        }
        // The refused edits leave the first task instance in place with status 3, so nothing is
        // removed before the new fields pass.
        assertEquals(first, instance());
        assertEquals(3, value("SELECT ADMIN_STATUS FROM Ptrx_TaskInstance WHERE INSTANCEID=?", first));
        // A failure once the date fields are read is told with its own message.
        assertTrue(save("admin", "PAMCIRCUITID", "" + rotate, "inputJSON", "{}", "hours", "25").getString("message").contains("HourOfDay"));
    }

    /**
     * Moves NEXTRUN of every task instance one minute into the past, then asks the scheduler to
     * run what is due; callers assert its effects right after this returns.
     */
    private void makeDue() throws Exception {
        sql("UPDATE Ptrx_TaskInstance SET NEXTRUN=DATEADD(MINUTE, -1, CURRENT_TIMESTAMP)");
        PasstrixAPIFactory.getSchedulerAPI().runDueSchedules();
    }

    @Test
    void aDueScheduleRunsTheCircuitWithItsInputAndIsAudited() throws Exception {
        save("admin", "PROCESSNAME", "Rotate root", "inputJSON", "{\"host\":\"db1\"}");
        makeDue();
        JSONArray executions = new JSONArray(standin("/standin/executions"));
        // The last entry is taken as the run that makeDue just started.
        JSONObject execution = executions.getJSONObject(executions.length() - 1);
        assertEquals("c-1", execution.getString("circuit_id"));
        assertEquals("{\"host\":\"db1\"}", execution.getString("input"));
        // The snapshot view reports the same execution id as the run that was started.
        assertEquals(execution.getString("execution_id"), view("ProcessSnapshot", request("admin", "PAMCIRCUITID", "" + rotate)).getString("EXECUTIONID"));
        assertEquals(1, audits(PAMAuditConstants.taskAuditProcessExecute));
        // After the run NEXTRUN lies in the future again, so the schedule is not left due.
        assertTrue((Boolean) value("SELECT NEXTRUN > CURRENT_TIMESTAMP FROM Ptrx_TaskInstance"));
    }

    @Test
    void aPausedScheduleDoesNotRunUntilResumed() throws Exception {
        save("admin", "PROCESSNAME", "Rotate root", "inputJSON", "{}");
        String id = "" + instance();
        // ADMIN_STATUS carries the current status; manager, who does not own the schedule, is
        // refused, while admin's toggle from 3 gives 4.
        assertFalse(PTAWebAPIRequestMethods.toggleScheduleActivity(request("manager", "TASKINSTANCE_ID", id, "ADMIN_STATUS", "3")).getBoolean("IS_SUCCESS"));
        assertTrue(PTAWebAPIRequestMethods.toggleScheduleActivity(request("admin", "TASKINSTANCE_ID", id, "ADMIN_STATUS", "3")).getBoolean("IS_SUCCESS"));
        assertEquals(4, value("SELECT ADMIN_STATUS FROM Ptrx_TaskInstance"));
        makeDue();
        // No circuit audit row while paused shows the due schedule was skipped.
        assertEquals(0L, value("SELECT COUNT(*) FROM PAM_CircuitAudit"));
        // Passing the paused status 4 resumes it, and the next due pass runs it once.
        assertTrue(PTAWebAPIRequestMethods.toggleScheduleActivity(request("admin", "TASKINSTANCE_ID", id, "ADMIN_STATUS", "4")).getBoolean("IS_SUCCESS"));
        makeDue();
        assertEquals(1L, value("SELECT COUNT(*) FROM PAM_CircuitAudit"));
    }

    @Test
    void onlyTheOwnerDeletesTheSchedule() throws Exception {
        save("admin", "PROCESSNAME", "Rotate root", "inputJSON", "{}");
        // A delete by a user who does not own the schedule is refused and recorded as unauthorized
        // access.
        JSONObject refused = PTAWebAPIRequestMethods.deleteZohoCircuitsScheduleDetails(request("manager", "PAMCIRCUITID", "" + rotate));
        assertEquals("Schedule could not be deleted", refused.getString("MESSAGE"));
        assertEquals(1, audits(AuthorizationUtil.UNAUTHORIZED_ACCESS));
        assertTrue(PTAWebAPIRequestMethods.deleteZohoCircuitsScheduleDetails(request("admin", "PAMCIRCUITID", "" + rotate)).getBoolean("IS_SUCCESS"));
        // Deleting clears the schedule's rows from all four tables, including its stored input and
        // user mapping.
        for (String table : new String[] {"PAM_ZohoCircuitsScheduleTask", "PAM_CircuitExecutionInput", "Ptrx_Schedule", "Ptrx_ScheduleUserMapping"}) {
            assertEquals(0L, value("SELECT COUNT(*) FROM " + table));
        }
        assertEquals(1, audits(AuditConstants.scheduleDeleted));
        // The confirm view echoes the circuit id it was asked about, even after the schedule is
        // gone.
        assertEquals("" + rotate, view("DeleteCircuitsScheduleConfirm", request("admin", "PAMCIRCUITID", "" + rotate)).getString("PAMCIRCUITID"));
    }

    @Test
    void scheduleActionsAndMenuRowsAreTheOwners() throws Exception {
        // The owner gets two schedule actions, and any other user an empty list.
        assertEquals(2, PTAWebAPIRequestMethods.getZohoCircuitsScheduleActionsList(request("admin", "PAMCIRCUITID", "" + rotate)).length());
        assertTrue(PTAWebAPIRequestMethods.getZohoCircuitsScheduleActionsList(request("manager", "PAMCIRCUITID", "" + rotate)).isEmpty());
        CircuitsListMenuHandler handler = new CircuitsListMenuHandler();
        // A row with status 4, the paused state, so the toggle item should show it as inactive.
        TransformerContext row = new TransformerContext(Map.of("PAMCIRCUITID", rotate, "ADMIN_STATUS", 4));
        // 1 shows the menu item and 0 hides it; the toggle is hidden from manager.
        assertEquals(1, handler.handleMenuItem("ScheduleCircuitActionMenu", new ViewContext("Schedules", request("admin")), row));
        assertEquals(0, handler.handleMenuItem("CircuitScheduleToggleItem", new ViewContext("Schedules", request("manager")), row));
        JSONObject toggle = handler.getExtraOptions("CircuitScheduleToggleItem", new ViewContext("Schedules", request("admin")), row);
        // Status 4 maps to isActive "false" and the text "Disabled".
        assertEquals("false", toggle.getString("isActive"));
        assertEquals("Disabled", toggle.getString("scheduleActiveText"));
        assertEquals("icon-edit iconlf mar35imp", handler.getExtraOptions("ScheduleCircuitActionMenu",
                new ViewContext("Schedules", request("admin")), row).getString("cssClass"));
    }
}
