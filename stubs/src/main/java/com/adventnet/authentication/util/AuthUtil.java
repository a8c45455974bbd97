/* Stand-in for the host platform: the credential of the user of the current request. */
package com.adventnet.authentication.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;

import java.util.Arrays;
import java.util.List;

public class AuthUtil {
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    /** Makes the user with this login name, and the roles of the users file, the current one; null clears it. */
    public static void setUserCredential(String loginName) {
        Object roles;
        try {
            roles = loginName == null ? null : Persistence.queryValue("SELECT ROLES FROM Ptrx_Users WHERE LOGINNAME=?", loginName);
        } catch (DataAccessException exception) {
            throw new IllegalStateException(exception);
        }
        CREDENTIAL.set(roles == null ? null : new Credential(loginName, Arrays.asList(roles.toString().split(","))));
    }

    public static class Credential {
        private final String loginName;
        private final List<String> roles;

        Credential(String loginName, List<String> roles) {
            this.loginName = loginName;
            this.roles = roles;
        }

        public String getLoginName() {
            return loginName;
        }

        public List<String> getRoles() {
            return roles;
        }
    }
}
