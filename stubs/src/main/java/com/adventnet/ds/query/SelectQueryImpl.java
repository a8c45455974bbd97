/* Stand-in for the host platform: a select on one table, turned into SQL by Persistence.get. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    public final String table;
    public final List<String> columns = new ArrayList<>();
    public Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table.name;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column.name);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
}
