/*
 * Stand-in for the host platform: the OAuth apps that integrations register, one row per app
 * name, with the refresh token that the authorization round gives and an enabled flag.
 */
package com.adventnet.passtrix.oauthexternal;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.List;

import org.json.JSONObject;

public class OAuthAppUtils {
    /** Stores new credentials, enabled; a refresh token of earlier credentials is dropped. */
    public static void storeAppDetails(String appName, String clientId, String clientSecret, String extraData)
            throws DataAccessException {
        Persistence.execute("MERGE INTO Ptrx_OAuthApps (APPNAME, CLIENTID, CLIENTSECRET, EXTRADATA, REFRESHTOKEN, ENABLED)"
                + " VALUES (?, ?, ?, ?, NULL, TRUE)", appName, clientId, clientSecret, extraData);
    }

    /** The app's row as JSON (CLIENTID, CLIENTSECRET, EXTRADATA, REFRESHTOKEN, ENABLED), or null. */
    public static JSONObject getOAuthAppDetails(String appName) throws DataAccessException {
        List<Row> rows = Persistence.query("Ptrx_OAuthApps", "SELECT * FROM Ptrx_OAuthApps WHERE APPNAME=?", appName);
        if (rows.isEmpty()) {
            return null;
        }
        Row row = rows.get(0);
        JSONObject details = new JSONObject();
        for (String column : new String[] {"CLIENTID", "CLIENTSECRET", "EXTRADATA", "REFRESHTOKEN", "ENABLED"}) {
            details.put(column, row.get(column));
        }
        return details;
    }

    public static boolean getOAuthAppDetailsStatus(String appName) throws DataAccessException {
        return Boolean.TRUE.equals(Persistence.queryValue("SELECT ENABLED FROM Ptrx_OAuthApps WHERE APPNAME=?", appName));
    }

    public static void setOAuthAppStatus(String appName, boolean enabled) throws DataAccessException {
        if (Persistence.execute("UPDATE Ptrx_OAuthApps SET ENABLED=? WHERE APPNAME=?", enabled, appName) == 0) {
            throw new DataAccessException("No OAuth app " + appName);
        }
    }

    public static void storeRefreshToken(String appName, String refreshToken) throws DataAccessException {
        Persistence.execute("UPDATE Ptrx_OAuthApps SET REFRESHTOKEN=? WHERE APPNAME=?", refreshToken, appName);
    }

    public static String getRedirectURLForOAuth(String appName, String product) {
        return PersistenceHandler.getAccessURL() + "/oauth/redirect";
    }
}
