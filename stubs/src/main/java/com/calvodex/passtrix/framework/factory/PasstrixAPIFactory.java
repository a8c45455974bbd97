/* Stand-in for the host platform: hands out the host's scheduler. */
package com.calvodex.passtrix.framework.factory;

import com.calvodex.passtrix.framework.scheduler.SchedulerAPI;

public class PasstrixAPIFactory {
    private static final SchedulerAPI SCHEDULER = new SchedulerAPI();

    public static SchedulerAPI getSchedulerAPI() {
        return SCHEDULER;
    }
}
