/*
 * Stand-in for the host platform: its persistence entry point, with the user, resource, account
 * and audit lookups the project calls. Users come from the users file, resources and accounts
 * from the host's tables.
 */
package com.adventnet.passtrix;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.WritableDataObject;

import javax.servlet.http.HttpServletRequest;

public class PersistenceHandler {
    public static final Persistence persistence = new Persistence();

    public static DataObject getNewDO() {
        return new WritableDataObject();
    }

    public static void update(DataObject dataObject) throws DataAccessException {
        persistence.update(dataObject);
    }

    public static DataObject getObjects(String table, Criteria criteria) throws DataAccessException {
        return persistence.get(table, criteria);
    }

    public static Long getUserId(String loginName) throws DataAccessException {
        return (Long) Persistence.queryValue("SELECT USERID FROM Ptrx_Users WHERE LOGINNAME=?", loginName);
    }

    public static Long getUserId(HttpServletRequest request) throws DataAccessException {
        return getUserId(request.getRemoteUser());
    }

    public static String getUserName(Long userId) throws DataAccessException {
        return (String) Persistence.queryValue("SELECT LOGINNAME FROM Ptrx_Users WHERE USERID=?", userId);
    }

    public static Long getResourceId(String resourceName, Long organizationId) throws DataAccessException {
        return (Long) Persistence.queryValue("SELECT RESOURCEID FROM Ptrx_Resources WHERE RESOURCENAME=?", resourceName);
    }

    public static Long getAccountId(Long resourceId, String accountName) throws DataAccessException {
        return (Long) Persistence.queryValue("SELECT ACCOUNTID FROM Ptrx_Accounts WHERE RESOURCEID=? AND LOGINNAME=?", resourceId, accountName);
    }

    public static void resourceAudit(String resourceName, String accountName, String userName, String ipAddress,
            String operationType) throws DataAccessException {
        resourceAudit(resourceName, accountName, userName, ipAddress, operationType, null, null);
    }

    public static void resourceAudit(String resourceName, String accountName, String userName, String ipAddress,
            String operationType, String reason) throws DataAccessException {
        resourceAudit(resourceName, accountName, userName, ipAddress, operationType, reason, null);
    }

    public static void resourceAudit(String resourceName, String accountName, String userName, String ipAddress,
            String operationType, String reason, String detail) throws DataAccessException {
        Persistence.execute("INSERT INTO Ptrx_Audit (RESOURCENAME, ACCOUNTNAME, USERNAME, IPADDRESS, OPERATIONTYPE, REASON, DETAIL)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", resourceName, accountName, userName, ipAddress, operationType, reason, detail);
    }

    public static String getAccessURL() {
        return System.getProperty("pam.access.url", "http://127.0.0.1:8080");
    }
}
