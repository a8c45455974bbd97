/* Stand-in for the host platform: the settings of external integrations, one JSON per app name. */
package com.adventnet.passtrix.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;

import org.json.JSONObject;

public class ExternalIntegrationUtil {
    public static JSONObject getIntegrationAppDetailsAsJson(String appName) throws DataAccessException {
        Object details = Persistence.queryValue("SELECT DETAILS FROM Ptrx_IntegrationApps WHERE APPNAME=?", appName);
        return details == null ? null : new JSONObject(details.toString());
    }

    public static void storeIntegrationAppDetails(String appName, JSONObject details) throws DataAccessException {
        Persistence.execute("MERGE INTO Ptrx_IntegrationApps (APPNAME, DETAILS) VALUES (?, ?)", appName, details.toString());
    }

    public static void removeIntegrationAppDetails(String appName) throws DataAccessException {
        Persistence.execute("DELETE FROM Ptrx_IntegrationApps WHERE APPNAME=?", appName);
    }
}
