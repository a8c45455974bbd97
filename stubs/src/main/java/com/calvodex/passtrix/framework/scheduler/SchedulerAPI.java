/*
 * Stand-in for the host platform's scheduler. Schedules and their task instances are rows of host
 * tables; the example host's timer calls runDueSchedules, which runs the task class registered in
 * tasks.properties for each due active instance (admin status 3; 4 is disabled) and sets its next
 * run. Hourly schedules run at hours:minutes and then every hourlyInterval hours of that day;
 * monthly ones on dayOfMonth at hours:minutes.
 */
package com.calvodex.passtrix.framework.scheduler;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.tasks.PMPTask;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerAPI {
    private static final Logger LOGGER = Logger.getLogger(SchedulerAPI.class.getName());

    public boolean isScheduleAvailableInSchedule(String scheduleName, int category, boolean includeDisabled) throws DataAccessException {
        return Persistence.queryValue("SELECT SCHEDULEID FROM Ptrx_Schedule WHERE SCHEDULENAME=?", scheduleName) != null;
    }

    /** Its task instances, and the rows that reference them, go with it. */
    public void deleteScheduleBySchName(String scheduleName, boolean audit, int category) throws DataAccessException {
        Persistence.execute("DELETE FROM Ptrx_Schedule WHERE SCHEDULENAME=?", scheduleName);
    }

    /** Creates the schedule and its active task instance, and answers the instance id. */
    public Long createSchedule(ScheduleContext context) throws DataAccessException {
        Timestamp nextRun = nextRun(context.scheduleType, context.hourlyInterval, context.hours, context.minutes, context.dayOfMonth);
        long scheduleId = Persistence.execute("INSERT INTO Ptrx_Schedule (SCHEDULENAME, SCHEDULETYPE, HOURLYINTERVAL, HOURS, MINUTES,"
                + " DAYOFMONTH) VALUES (?, ?, ?, ?, ?, ?)", context.scheduleName, context.scheduleType, context.hourlyInterval,
                context.hours, context.minutes, context.dayOfMonth);
        return Persistence.execute("INSERT INTO Ptrx_TaskInstance (SCHEDULEID, WORKFLOWNAME, ADMIN_STATUS, NEXTRUN) VALUES (?, ?, 3, ?)",
                scheduleId, context.workFlowName, nextRun);
    }

    public void updateAdminStatus(String scheduleName, Long instanceId, int adminStatus, Long userId) throws DataAccessException {
        if (Persistence.execute("UPDATE Ptrx_TaskInstance SET ADMIN_STATUS=? WHERE INSTANCEID=?", adminStatus, instanceId) == 0) {
            throw new DataAccessException("No task instance " + instanceId);
        }
    }

    public Timestamp getScheduleTimeByInstanceId(Long instanceId) throws DataAccessException {
        return (Timestamp) Persistence.queryValue("SELECT NEXTRUN FROM Ptrx_TaskInstance WHERE INSTANCEID=?", instanceId);
    }

    public Long getScheduleIdByInstanceId(Long instanceId) throws DataAccessException {
        return (Long) Persistence.queryValue("SELECT SCHEDULEID FROM Ptrx_TaskInstance WHERE INSTANCEID=?", instanceId);
    }

    public JSONObject getCalendarbySchId(Long scheduleId) throws DataAccessException {
        Object day = Persistence.queryValue("SELECT DAYOFMONTH FROM Ptrx_Schedule WHERE SCHEDULEID=?", scheduleId);
        return day == null ? new JSONObject().put("status", "Failure") : new JSONObject().put("status", "Success").put("DAYOFMONTH", day);
    }

    private static Timestamp nextRun(String type, Integer interval, int hours, int minutes, Integer dayOfMonth) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next;
        if ("Monthly".equals(type)) {
            next = now.toLocalDate().withDayOfMonth(dayOfMonth).atTime(hours, minutes);
            next = next.isAfter(now) ? next : next.plusMonths(1);
        } else {
            next = now.toLocalDate().atTime(hours, minutes);
            while (!next.isAfter(now)) {
                next = next.plusHours(interval);
            }
        }
        return Timestamp.valueOf(next);
    }

    /** Runs each active task instance whose next run has come, after setting its next run. */
    public synchronized void runDueSchedules() throws Exception {
        Properties tasks = new Properties();
        tasks.load(SchedulerAPI.class.getClassLoader().getResourceAsStream("tasks.properties"));
        for (Row due : Persistence.query("Ptrx_TaskInstance", "SELECT * FROM Ptrx_TaskInstance i JOIN Ptrx_Schedule s"
                + " ON i.SCHEDULEID=s.SCHEDULEID WHERE i.ADMIN_STATUS=3 AND i.NEXTRUN<=?", Timestamp.valueOf(LocalDateTime.now()))) {
            Long instanceId = due.getLong("INSTANCEID");
            Persistence.execute("UPDATE Ptrx_TaskInstance SET NEXTRUN=? WHERE INSTANCEID=?", nextRun(due.getString("SCHEDULETYPE"),
                    (Integer) due.get("HOURLYINTERVAL"), (Integer) due.get("HOURS"), (Integer) due.get("MINUTES"),
                    (Integer) due.get("DAYOFMONTH")), instanceId);
            PMPTask task = (PMPTask) Class.forName(tasks.getProperty(due.getString("WORKFLOWNAME"))).getDeclaredConstructor().newInstance();
            boolean success;
            try {
                success = task.executePMPTask(instanceId);
            } catch (Exception exception) {
                LOGGER.log(Level.WARNING, "Task of schedule " + due.getString("SCHEDULENAME") + " failed", exception);
                success = false;
            }
            if (task.recordTaskAudit()) {
                PersistenceHandler.resourceAudit(ViewScheduleDetails.getResAuditSchDisplayName(instanceId), null, "System", "127.0.0.1",
                        task.getTaskOperationType(), success ? "Task completed" : "Task failed");
            }
        }
    }
}
