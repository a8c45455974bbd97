/* Stand-in for the host platform: the base data of a view, its name and the request's parameters. */
package com.adventnet.passtrix.client.dataUtility;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PasstrixClientDataController {
    public static JSONObject getViewData(Map<String, Object> properties) {
        HttpServletRequest request = (HttpServletRequest) properties.get("requestObject");
        JSONObject requestData = new JSONObject();
        request.getParameterMap().forEach((name, values) -> requestData.put(name, values[0]));
        return new JSONObject().put("viewName", properties.get("viewName")).put("requestData", requestData);
    }
}
