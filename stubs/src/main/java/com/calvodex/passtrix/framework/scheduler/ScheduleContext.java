/* Stand-in for the host platform: what a new schedule is to be, as read from the schedule dialog. */
package com.calvodex.passtrix.framework.scheduler;

public class ScheduleContext {
    final String scheduleType;
    final Integer hourlyInterval;
    final int hours;
    final int minutes;
    final Integer dayOfMonth;
    String scheduleName;
    String workFlowName;

    public ScheduleContext(String scheduleType, Integer hourlyInterval, int hours, int minutes, Integer dayOfMonth) {
        this.scheduleType = scheduleType;
        this.hourlyInterval = hourlyInterval;
        this.hours = hours;
        this.minutes = minutes;
        this.dayOfMonth = dayOfMonth;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public void setWorkFlowName(String workFlowName) {
        this.workFlowName = workFlowName;
    }

    public String getScheduleType() {
        return scheduleType;
    }
}
