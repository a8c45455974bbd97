/*
 * Stand-in for the host platform: reads the schedule dialog's fields (monthly "true" or hourly,
 * hourlyInterval, hours, minutes, dayOfMonth) into a schedule context and checks them.
 */
package com.adventnet.passtrix.client.util;

import com.calvodex.passtrix.framework.scheduler.ScheduleContext;

import javax.servlet.http.HttpServletRequest;

public class ScheduleUtil {
    public ScheduleContext constructScheduleContext(HttpServletRequest request) {
        boolean monthly = "true".equals(request.getParameter("monthly"));
        String day = request.getParameter("dayOfMonth");
        return new ScheduleContext(monthly ? "Monthly" : "Hourly",
                monthly ? null : Integer.valueOf(request.getParameter("hourlyInterval")),
                Integer.parseInt(request.getParameter("hours")), Integer.parseInt(request.getParameter("minutes")),
                day == null ? null : Integer.valueOf(day));
    }

    /** The stand-in keeps no current context: createSchedule is handed the context itself. */
    public void setScheduleContext(ScheduleContext context) {
    }
}
