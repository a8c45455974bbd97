/* Stand-in for the host platform: an update of one table, turned into SQL by Persistence.update. */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    public final String table;
    public final Map<String, Object> updates = new LinkedHashMap<>();
    public Criteria criteria;

    public UpdateQueryImpl(String table) {
        this.table = table;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void setUpdateColumn(String column, Object value) {
        updates.put(column, value);
    }
}
