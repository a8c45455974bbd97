/* Stand-in for the host platform: an update of the rows of one table that match a criteria. */
package com.adventnet.ds.query;

public interface UpdateQuery {
    void setCriteria(Criteria criteria);

    void setUpdateColumn(String column, Object value);
}
