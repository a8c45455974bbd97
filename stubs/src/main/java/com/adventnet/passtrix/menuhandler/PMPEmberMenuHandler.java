/* Stand-in for the host platform: the base of table row menu handlers; every item shown by default. */
package com.adventnet.passtrix.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import org.json.JSONObject;

public class PMPEmberMenuHandler {
    public JSONObject getExtraOptions(String menuItemId, ViewContext viewContext, TransformerContext transformerContext)
            throws Exception {
        return new JSONObject();
    }

    public int handleMenuItem(String menuItemId, ViewContext viewContext, TransformerContext transformerContext) {
        return 1;
    }
}
