/*
 * Stand-in for the host platform: a condition on a column (0 equal, 8 in), joined with and(). It
 * becomes an SQL condition whose values are bound as parameters.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class Criteria {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> values = new ArrayList<>();

    public Criteria(Column column, Object value, int comparator) {
        if (comparator == QueryConstants.IN) {
            Object[] array = (Object[]) value;
            sql.append(array.length == 0 ? "1=0" : column.name + " IN (" + "?,".repeat(array.length - 1) + "?)");
            values.addAll(List.of(array));
        } else if (comparator == QueryConstants.EQUAL) {
            sql.append(column.name).append(value == null ? " IS NULL" : "=?");
            if (value != null) {
                values.add(value);
            }
        } else {
            throw new IllegalArgumentException("Comparator " + comparator + " is not supported");
        }
    }

    public Criteria and(Criteria other) {
        sql.insert(0, '(').append(") AND (").append(other.sql).append(')');
        values.addAll(other.values);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public List<Object> getValues() {
        return values;
    }
}
