/* Stand-in for the host platform: the settings of the user sharing dialog. */
package com.adventnet.passtrix;

import org.json.JSONObject;

public class HomeTabViewUtils {
    public static JSONObject getUserPerfDialogJson(String title) {
        return new JSONObject().put("title", title).put("width", "700");
    }
}
