/* Stand-in for the host platform: the operation types of its schedule audits. */
package com.adventnet.passtrix;

public class AuditConstants {
    public static final String scheduleCreated = "Schedule Created";
    public static final String scheduleModified = "Schedule Modified";
    public static final String scheduleDeleted = "Schedule Deleted";
}
