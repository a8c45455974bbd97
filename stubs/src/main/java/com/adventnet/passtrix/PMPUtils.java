/* Stand-in for the host platform: user name lookups for display and audit. */
package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;

public class PMPUtils {
    public static String getUserName(Long userId) throws DataAccessException {
        return (String) Persistence.queryValue("SELECT FULLNAME FROM Ptrx_Users WHERE USERID=?", userId);
    }

    public static String getUserAuditName(Long userId) throws DataAccessException {
        return PersistenceHandler.getUserName(userId);
    }
}
