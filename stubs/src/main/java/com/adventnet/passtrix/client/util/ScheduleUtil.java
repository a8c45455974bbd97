/*
 * Stand-in for the host platform: reads the schedule dialog's fields (monthly "true" or hourly,
 * hourlyInterval, hours, minutes, dayOfMonth) into a schedule context and checks them: an hourly
 * schedule needs an interval of at least 1, a monthly one its day of month.
 */
package com.adventnet.passtrix.client.util;

import com.calvodex.passtrix.framework.scheduler.ScheduleContext;

import javax.servlet.http.HttpServletRequest;

public class ScheduleUtil {
    public ScheduleContext constructScheduleContext(HttpServletRequest request) {
        boolean monthly = "true".equals(request.getParameter("monthly"));
        String day = request.getParameter("dayOfMonth");
        Integer hourlyInterval = monthly ? null : Integer.valueOf(request.getParameter("hourlyInterval"));
        if (monthly ? day == null : hourlyInterval < 1) {
            throw new IllegalArgumentException(monthly ? "A monthly schedule needs its day of month" : "The hourly interval must be at least 1");
        }
        return new ScheduleContext(monthly ? "Monthly" : "Hourly", hourlyInterval,
                Integer.parseInt(request.getParameter("hours")), Integer.parseInt(request.getParameter("minutes")),
                day == null ? null : Integer.valueOf(day));
    }

    /** The stand-in keeps no current context: createSchedule is handed the context itself. */
    public void setScheduleContext(ScheduleContext context) {
    }
}
