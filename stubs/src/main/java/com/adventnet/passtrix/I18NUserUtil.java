/*
 * Stand-in for the host platform: messages from the project's bundle (pta_messages.properties);
 * an unknown key comes back as itself.
 */
package com.adventnet.passtrix;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class I18NUserUtil {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("pta_messages");

    public static String getMsg(String key) {
        return BUNDLE.containsKey(key) ? BUNDLE.getString(key) : key;
    }

    public static String getMsg(String key, Object[] arguments) {
        return MessageFormat.format(getMsg(key), arguments);
    }

    public static String getI18NMsg(String key) {
        return getMsg(key);
    }
}
