/*
 * Saves a schedule for a privileged process circuit. It first stores or replaces the circuit's
 * execution input JSON. It then deletes any schedule that has the same schedule name and creates a
 * new one on the ZohoCircuitTasks workflow. ScheduleCircuitSaveAction calls addCircuitScheduleTask
 * once createSchedule returns the new instance id, so the task and user-mapping rows are keyed by
 * that id and link it back to the circuit. Both input-saving paths check PTAAccess.canManage
 * before they write anything. A resource audit records whether the schedule was created or
 * modified.
 */
package com.calvodex.pam360.integration.pta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.ScheduleUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pam360.integration.pta.utils.PTAAccess;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.calvodex.passtrix.framework.scheduler.ScheduleContext;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ScheduleCircuits {
	private static Logger log = Logger.getLogger(ScheduleCircuits.class.getName());

	/**
	 * Reads PROCESSNAME, PAMCIRCUITID, inputJSON and hourlyInterval, plus whatever schedule fields
	 * ScheduleUtil reads from the request. It returns a JSON object with isSuccess and message. A
	 * missing input, a denied access check or a missing stored input is thrown to the caller.
	 * Failures during scheduling itself come back as isSuccess false.
	 */
	public static JSONObject ScheduleCircuitSaveAction(HttpServletRequest request) throws Exception {
		String ipAddress = ClientUtil.getRemoteHost(request);
		JSONObject actionjson = new JSONObject();
		boolean isSuccess = true;
		String message = I18NUserUtil.getMsg("java.ScheduleReport.Schedule_added_successfully", new Object[0]);

		String processName = request.getParameter("PROCESSNAME");
		// Without PAMCIRCUITID the request is treated as a new schedule and takes the create path.
		// A value that is not a number throws NumberFormatException out of this method.
		Long pamCircuitId = request.getParameter("PAMCIRCUITID") != null
				? Long.valueOf(request.getParameter("PAMCIRCUITID"))
				: null;
		String inputJSON = request.getParameter("inputJSON");
		String loggedinuser =PasstrixliteUtil.getUserName(request);
		Long loggedInUserId = PersistenceHandler.getUserId(loggedinuser);
		// Nothing is written unless input JSON is supplied; the else branch at the end throws.
		if (inputJSON != null) {
			if (pamCircuitId == null) {
				// On the create path, a process name that is already scheduled is refused before
				// any row is written.
				if(ZohoCircuitIntegrationUtils.getScheduledPAMCircuitIdByName(processName) != null){
					message="Schedule already exists for this process";
					actionjson.put("isSuccess", false);
					actionjson.put("message", message);
					return actionjson;
				}
				// The id is resolved from the name so that access can be checked before the input
				// row is inserted.
				pamCircuitId = ZohoCircuitIntegrationUtils.getPAMCircuitIdFromName(processName);
				
				if(!PTAAccess.canManage(pamCircuitId, loggedInUserId)){
					throw new Exception("User does not have access to schedule this process");
				}
				
				DataObject inputDataObject = PersistenceHandler.getNewDO();
				Row inputDataRow = new Row("PAM_CircuitExecutionInput");
				inputDataRow.set("PAMCIRCUITID", pamCircuitId);
				inputDataRow.set("EXECUTIONNAME", processName);
				// getBytes() with no argument encodes with the platform default charset.
				inputDataRow.set("JSON_COLUMN", inputJSON.getBytes());
				inputDataObject.addRow(inputDataRow);

				PersistenceHandler.update(inputDataObject);
			} else {
				// On the edit path, access is checked before the stored input is even read.
				if (!PTAAccess.canManage(pamCircuitId, loggedInUserId)) {
					throw new Exception("User does not have access to schedule this process");
				}
				Criteria inputJSONCriteria = new Criteria(new Column("PAM_CircuitExecutionInput", "PAMCIRCUITID"),
						pamCircuitId, QueryConstants.EQUAL);

				DataObject inputDataObject = PersistenceHandler.getObjects("PAM_CircuitExecutionInput", inputJSONCriteria);
				// The table is absent when no row matched, so editing requires an input row saved
				// earlier.
				if (!inputDataObject.containsTable("PAM_CircuitExecutionInput")) {
					throw new Exception("No process execution input JSON found for given pamCircuitId");
				}

				Row inputDataRow = inputDataObject.getFirstRow("PAM_CircuitExecutionInput");
				inputDataRow.set("PAMCIRCUITID", pamCircuitId);
				// On edit, the stored name comes from the circuit itself, overriding any
				// PROCESSNAME in the request.
				processName = ZohoCircuitIntegrationUtils.getCircuitName(pamCircuitId);
				inputDataRow.set("EXECUTIONNAME", processName);
				inputDataRow.set("JSON_COLUMN", inputJSON.getBytes());
				inputDataObject.updateRow(inputDataRow);

				PersistenceHandler.update(inputDataObject);
			}

			String scheduledProcessName = null;
			// The name already recorded for the schedule wins; otherwise the name from the request
			// or the circuit is kept.
			if (pamCircuitId != null){
				scheduledProcessName = ZohoCircuitIntegrationUtils.getScheduledProcessName(pamCircuitId);
				processName = scheduledProcessName != null ? scheduledProcessName : processName;
			}
			else if(ZohoCircuitIntegrationUtils.getScheduledPAMCircuitIdByName(processName) != null){
				message = I18NUserUtil.getMsg("Privileged Process Name Already Exist in Schedule", new Object[0]);
				actionjson.put("isSuccess", false);
				actionjson.put("message", message);
				return actionjson;
			}
			boolean isScheduleAvailable = false;
			// A lookup by name happens only when no id was resolved earlier.
			pamCircuitId = pamCircuitId != null ? pamCircuitId
					: ZohoCircuitIntegrationUtils.getPAMCircuitIdFromName(processName);
			// This one name is used both to find and delete the old schedule and to name the new
			// one.
			String schName = ZohoCircuitIntegrationUtils.getCircuitScheduleName(pamCircuitId);

			ScheduleUtil util = new ScheduleUtil();
			ScheduleContext shC = null;
			Long newInstanceId = null;
			try {
				shC = util.constructScheduleContext(request);
				// an existing schedule with this name is replaced
				isScheduleAvailable = PasstrixAPIFactory.getSchedulerAPI().isScheduleAvailableInSchedule(schName, 2, false);
				if (isScheduleAvailable) {
					PasstrixAPIFactory.getSchedulerAPI().deleteScheduleBySchName(schName, false, 2);
				}
				shC.setScheduleName(schName);
				// The workflow name is the same string as the task class name ZohoCircuitTasks.
				shC.setWorkFlowName("ZohoCircuitTasks");
				util.setScheduleContext(shC);
				String hourlyInterval = request.getParameter("hourlyInterval");
				// The returned instance id keys the task row, the user mapping, the display name
				// and the audit lookup that follow.
				newInstanceId = PasstrixAPIFactory.getSchedulerAPI().createSchedule(shC);
				// hourlyInterval is stored as received, including null when the request omits it.
				addCircuitScheduleTask(pamCircuitId, newInstanceId, processName, shC.getScheduleType(), loggedInUserId, hourlyInterval);
				int typeId = 329;
				ViewScheduleDetails.addScheduleDisplayName(newInstanceId, processName, typeId, true);
				actionjson.put("isSuccess", isSuccess);
				actionjson.put("message", message);

				String resAudName = ViewScheduleDetails.getResAuditSchDisplayName(newInstanceId);
				String userName = PMPUtils.getUserAuditName(loggedInUserId);
	            // For example, a circuit that already had a schedule is audited as modified, and
	            // one that had none is audited as created.
	            String operationtype = isScheduleAvailable ? AuditConstants.scheduleModified : AuditConstants.scheduleCreated;
				PersistenceHandler.resourceAudit(resAudName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, operationtype, I18NUtil.getMsg("java.pta.priv.process.column.name") +" "+ operationtype);
			    return actionjson;
			} catch (Exception e) {
				e.printStackTrace();
				// A schedule created before the failure would run without its task rows, so it goes.
				if (newInstanceId != null) {
					PasstrixAPIFactory.getSchedulerAPI().deleteScheduleBySchName(schName, false, 2);
				}
				// Only a context that could not be built means the date fields are wrong; any later
				// failure is reported with its own message.
				message = shC == null ? I18NUserUtil.getMsg("java.ScheduleReport.Schedule_date_is_not_specified", new Object[0]) : e.getMessage();
				actionjson.put("isSuccess", false);
				actionjson.put("message", message);
				return actionjson;
			}

		} else {
			throw new Exception("No input JSON provided for circuit");
		}
	}

	/**
	 * Writes two rows in one update: the circuit task row and the schedule user mapping, both
	 * keyed by the scheduler instance id. The process name is stored as both SCHEDULECIRCUIT_TYPE
	 * and SCHEDULEKEY. The creator's audit name is resolved from the user id and stored with the
	 * mapping.
	 */
	public static void addCircuitScheduleTask(Long pamCircuitId, Long taskInstanceId, String processName,
			String scheduleType, Long createdUserId, String hourlyInterval) throws Exception {
		String createdUserName = PMPUtils.getUserAuditName(createdUserId);
		DataObject taskInputDo=new WritableDataObject();
		Row scheduleTaskRow = new Row("PAM_ZohoCircuitsScheduleTask");
		scheduleTaskRow.set("PAMCIRCUITID", pamCircuitId);
		scheduleTaskRow.set("TASKINSTANCE_ID", taskInstanceId);
		scheduleTaskRow.set("SCHEDULECIRCUIT_TYPE", processName);
		scheduleTaskRow.set("SKIP_FREQUENCY", hourlyInterval);
		scheduleTaskRow.set("SCHEDULETYPE", scheduleType);

		Row schUserMapRow = new Row("Ptrx_ScheduleUserMapping");
		schUserMapRow.set("INSTANCEID", taskInstanceId);
		schUserMapRow.set("CREATEDUSERID", createdUserId);
		schUserMapRow.set("SCHEDULEKEY", processName);
		schUserMapRow.set("CREATEDUSERFULLNAME", createdUserName);

		taskInputDo.addRow(scheduleTaskRow);
		taskInputDo.addRow(schUserMapRow);
		PersistenceHandler.update(taskInputDo);
	}
}
