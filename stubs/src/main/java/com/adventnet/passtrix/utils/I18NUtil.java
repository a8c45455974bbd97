/* Stand-in for the host platform: messages from the project's bundle. */
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.I18NUserUtil;

public class I18NUtil {
    public static String getMsg(String key) {
        return I18NUserUtil.getMsg(key);
    }
}
