/* Stand-in for the host platform: the base of view controllers; the host renders getModelAsJSON. */
package com.adventnet.client.view.web;

import org.json.JSONObject;

public class DefaultViewController {
    public void updateViewModel(ViewContext viewContext) throws Exception {
    }

    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
        return new JSONObject();
    }
}
