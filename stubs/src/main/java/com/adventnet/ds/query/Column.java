/* Stand-in for the host platform: a column of a table, for criteria and select lists. */
package com.adventnet.ds.query;

public class Column {
    final String table;
    final String name;

    public Column(String table, String name) {
        this.table = table;
        this.name = name;
    }

    public static Column getColumn(String table, String name) {
        return new Column(table, name);
    }
}
