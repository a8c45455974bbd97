/* Stand-in for the host platform: the feature roles that the users file gives each user. */
package com.adventnet.passtrix.role.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PMPUserUtil {
    public static boolean isUserWithFeatureRole(Long userId, String roleName) {
        try {
            Object roles = Persistence.queryValue("SELECT ROLES FROM Ptrx_Users WHERE USERID=?", userId);
            return roles != null && Arrays.asList(roles.toString().split(",")).contains(roleName);
        } catch (DataAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** User id to {login name, full name} of every user holding the role. */
    public static Map<Long, String[]> getUsersContainingFeatureRole(String key, boolean activeOnly) throws DataAccessException {
        Map<Long, String[]> users = new HashMap<>();
        for (Row row : Persistence.query("Ptrx_Users", "SELECT * FROM Ptrx_Users")) {
            if (Arrays.asList(row.getString("ROLES").split(",")).contains(key)) {
                users.put(row.getLong("USERID"), new String[] {row.getString("LOGINNAME"), row.getString("FULLNAME")});
            }
        }
        return users;
    }
}
