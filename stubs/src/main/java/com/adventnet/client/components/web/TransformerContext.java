/* Stand-in for the host platform: the table row that a menu item is shown for, with typed values. */
package com.adventnet.client.components.web;

import java.util.Map;

public class TransformerContext {
    private final Map<String, Object> row;

    public TransformerContext(Map<String, Object> row) {
        this.row = row;
    }

    public Object getAssociatedPropertyValue(String column) {
        return row.get(column);
    }
}
