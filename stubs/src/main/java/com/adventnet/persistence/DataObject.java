/*
 * Stand-in for the host platform: rows read from the database plus the inserts, updates and
 * deletes waiting for Persistence.update.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {
    final List<Row> rows = new ArrayList<>();
    final List<Row> inserts = new ArrayList<>();
    final List<Row> updates = new ArrayList<>();
    final List<Object[]> deletes = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
        inserts.add(row);
    }

    public void updateRow(Row row) {
        updates.add(row);
    }

    public void deleteRows(String table, Criteria criteria) {
        deletes.add(new Object[] {table, criteria});
        rows.removeIf(row -> row.table.equalsIgnoreCase(table));
    }

    public boolean containsTable(String table) {
        return getRows(table).hasNext();
    }

    public Row getFirstRow(String table) throws DataAccessException {
        Iterator<Row> iterator = getRows(table);
        if (!iterator.hasNext()) {
            throw new DataAccessException("No row of " + table);
        }
        return iterator.next();
    }

    public Iterator<Row> getRows(String table) {
        return rows.stream().filter(row -> row.table.equalsIgnoreCase(table)).iterator();
    }
}
