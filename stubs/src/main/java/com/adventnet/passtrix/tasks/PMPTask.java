/* Stand-in for the host platform: a task that the scheduler runs for a schedule's workflow. */
package com.adventnet.passtrix.tasks;

import com.adventnet.taskengine.TaskExecutionException;

public abstract class PMPTask {
    public enum Call_Execute_Task_For {
        SKIP_ORG_FILTER, EACH_ORG
    }

    public abstract boolean executePMPTask(Long instanceId) throws Exception;

    public abstract String getTaskName();

    public abstract Call_Execute_Task_For getExecutionOrgMode();

    public abstract String getTaskOperationType();

    public abstract boolean recordTaskAudit();

    public abstract void stopTask() throws TaskExecutionException;
}
