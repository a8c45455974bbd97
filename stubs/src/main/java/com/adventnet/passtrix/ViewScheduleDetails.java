/* Stand-in for the host platform: the display names under which schedules are listed and audited. */
package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;

public class ViewScheduleDetails {
    public static void addScheduleDisplayName(Long instanceId, String displayName, int typeId, boolean isVisible)
            throws DataAccessException {
        Persistence.execute("MERGE INTO Ptrx_ScheduleDisplayName (INSTANCEID, DISPLAYNAME, TYPEID, ISVISIBLE) VALUES (?, ?, ?, ?)",
                instanceId, displayName, typeId, isVisible);
    }

    public static String getResAuditSchDisplayName(Long instanceId) throws DataAccessException {
        return Persistence.queryValue("SELECT DISPLAYNAME FROM Ptrx_ScheduleDisplayName WHERE INSTANCEID=?", instanceId) + "(Schedule)";
    }
}
