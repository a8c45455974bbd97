/* Stand-in for the host platform: one row of a table, its values keyed by upper-case column name. */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    final String table;
    final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String table) {
        this.table = table.toUpperCase();
    }

    public void set(String column, Object value) {
        values.put(column.toUpperCase(), value);
    }

    public Object get(String column) {
        return values.get(column.toUpperCase());
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }
}
