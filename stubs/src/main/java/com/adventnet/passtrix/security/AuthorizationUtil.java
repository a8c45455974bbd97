/* Stand-in for the host platform: the audit of a refused request. */
package com.adventnet.passtrix.security;

import com.adventnet.passtrix.PersistenceHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AuthorizationUtil {
    public static final String UNAUTHORIZED_ACCESS = "Unauthorized Access";

    public static void unauthorizedAccessAudit(HttpServletRequest request) {
        try {
            PersistenceHandler.resourceAudit(request.getRequestURI(), null, request.getRemoteUser(), request.getRemoteAddr(),
                    UNAUTHORIZED_ACCESS);
        } catch (Exception exception) {
            Logger.getLogger(AuthorizationUtil.class.getName()).log(Level.SEVERE, "Unauthorized access audit failed", exception);
        }
    }
}
