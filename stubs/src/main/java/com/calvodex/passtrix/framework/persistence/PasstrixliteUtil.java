/* Stand-in for the host platform: the request's user, output encoders and system properties. */
package com.calvodex.passtrix.framework.persistence;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class PasstrixliteUtil {
    public static String getUserName(HttpServletRequest request) {
        return request.getRemoteUser();
    }

    public static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    public static String encodeURL(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Every character but letters, digits, space and ,._- becomes a \\uXXXX escape. */
    public static String encodeJavaScript(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        for (char c : value.toCharArray()) {
            encoded.append(Character.isLetterOrDigit(c) || " ,._-".indexOf(c) >= 0 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return encoded.toString();
    }

    public static String encodeHTML(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static String encodeHTMLAttribute(String value) {
        return encodeHTML(value);
    }
}
