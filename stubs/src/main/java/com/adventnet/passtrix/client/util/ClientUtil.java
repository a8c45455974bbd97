/* Stand-in for the host platform: request helpers; pam.slave marks a read-only slave server. */
package com.adventnet.passtrix.client.util;

import javax.servlet.http.HttpServletRequest;

public class ClientUtil {
    public static String getRemoteHost(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    public static boolean isSlave() {
        return Boolean.getBoolean("pam.slave");
    }
}
