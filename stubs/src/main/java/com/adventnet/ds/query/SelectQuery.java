/* Stand-in for the host platform: a select on one table. */
package com.adventnet.ds.query;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);
}
