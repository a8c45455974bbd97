/* Stand-in for the host platform: the request's CSRF cookie. */
package com.adventnet.iam.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {
    public static final String CSRF_COOKIE = "pmpcc";

    public static String getCSRFCookie(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (CSRF_COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
