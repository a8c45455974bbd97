/*
 * Scheduled task that runs on each firing of a circuit schedule. It maps the scheduler instance id
 * back to its circuit id and executes that circuit. Any exception is logged at INFO and reported
 * as a false result. A null instance id runs nothing but still reports success.
 */
package com.calvodex.pam360.integration.pta;

import com.adventnet.passtrix.tasks.PMPTask;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoCircuitTasks extends PMPTask {
	private Logger log = Logger.getLogger(ZohoCircuitTasks.class.getName());

	@Override
	public boolean executePMPTask(Long instanceId) throws Exception {
		log.log(Level.INFO, "ZohoCircuitTasks");
		log.info("Calling ZohoCircuitTasks Task .....");
		try {
			if (instanceId != null) {
				// The circuit is found from the instance id, the same id that was stored when the
				// schedule was created.
				Long pamCircuitId = ZohoCircuitIntegrationUtils.getPAMCircuitIdFromInstanceId(instanceId);
				ZohoCircuitIntegrationUtils.executeCircuitForSchedule(pamCircuitId);
			}
			return true;// final status of this task
		} catch (Exception ex) {
			log.log(Level.INFO, ex.getMessage());
			return false;
		}
	}

	@Override
	public String getTaskName() {
		return ("");
	}

	@Override
	public Call_Execute_Task_For getExecutionOrgMode() {
		return Call_Execute_Task_For.SKIP_ORG_FILTER;
	}

	@Override
	public String getTaskOperationType() {
		// Runs of this task are audited under the process-execute operation type, since
		// recordTaskAudit returns true.
		return PAMAuditConstants.taskAuditProcessExecute;
	}

	@Override
	public boolean recordTaskAudit() {
		return true;
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		log.log(Level.INFO, "stopTask called");
	}
}
