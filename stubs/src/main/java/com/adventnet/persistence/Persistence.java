/*
 * Stand-in for the host platform's persistence service. All state is kept in one H2 database, in
 * memory unless the pam.db.url setting names another. When first opened, the host's schema and
 * then the project's schema are run, and the users file is loaded into the user table.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class Persistence {
    private static final String URL = System.getProperty("pam.db.url", "jdbc:h2:mem:pam;DB_CLOSE_DELAY=-1");
    private static boolean initialized;

    public static synchronized Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!initialized) {
            initialized = true;
            try (Statement statement = connection.createStatement()) {
                for (String file : new String[] {"host-schema.sql", "pam-schema.sql"}) {
                    for (String sql : resource(file).replaceAll("(?m)^--.*$", "").split(";")) {
                        if (!sql.isBlank()) {
                            statement.execute(sql);
                        }
                    }
                }
                Properties users = new Properties();
                users.load(Persistence.class.getClassLoader().getResourceAsStream("users.properties"));
                for (String login : new TreeSet<>(users.stringPropertyNames())) {
                    String[] user = users.getProperty(login).split("\\|", -1);
                    execute(connection, "MERGE INTO Ptrx_Users (LOGINNAME, FULLNAME, ROLES) KEY (LOGINNAME) VALUES (?, ?, ?)",
                            login, user[1], user[2]);
                }
            } catch (Exception exception) {
                initialized = false;
                throw new SQLException("Could not set up the database", exception);
            }
        }
        return connection;
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = Persistence.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs a query and answers its rows, keyed by upper-case column name, as rows of the table. */
    public static List<Row> query(String table, String sql, Object... params) throws DataAccessException {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params);
                ResultSet result = statement.executeQuery()) {
            List<Row> rows = new ArrayList<>();
            ResultSetMetaData meta = result.getMetaData();
            while (result.next()) {
                Row row = new Row(table);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.set(meta.getColumnLabel(i), result.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException exception) {
            throw new DataAccessException(exception);
        }
    }

    /** Answers the first column of the query's first row, or null when it has none. */
    public static Object queryValue(String sql, Object... params) throws DataAccessException {
        List<Row> rows = query("", sql, params);
        return rows.isEmpty() ? null : rows.get(0).values.values().iterator().next();
    }

    /** Runs an insert, update or delete and answers the generated key, or the count of rows. */
    public static long execute(String sql, Object... params) throws DataAccessException {
        try (Connection connection = connect()) {
            return execute(connection, sql, params);
        } catch (SQLException exception) {
            throw new DataAccessException(exception);
        }
    }

    private static long execute(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            int count = statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                return sql.startsWith("INSERT") && keys.next() ? keys.getLong(1) : count;
            }
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static String where(Criteria criteria) {
        return criteria == null ? "" : " WHERE " + criteria.getSQL();
    }

    private static Object[] values(Criteria criteria) {
        return criteria == null ? new Object[0] : criteria.getValues().toArray();
    }

    public DataObject get(SelectQuery selectQuery) throws DataAccessException {
        SelectQueryImpl query = (SelectQueryImpl) selectQuery;
        String columns = query.columns.isEmpty() ? "*" : String.join(", ", query.columns);
        DataObject dataObject = new DataObject();
        dataObject.rows.addAll(query(query.table, "SELECT " + columns + " FROM " + query.table + where(query.criteria),
                values(query.criteria)));
        return dataObject;
    }

    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        DataObject dataObject = new DataObject();
        dataObject.rows.addAll(query(table, "SELECT * FROM " + table + where(criteria), values(criteria)));
        return dataObject;
    }

    /** Carries out the data object's pending inserts, updates (by primary key) and deletes. */
    public void update(DataObject dataObject) throws DataAccessException {
        try (Connection connection = connect()) {
            for (Object[] delete : dataObject.deletes) {
                Criteria criteria = (Criteria) delete[1];
                execute(connection, "DELETE FROM " + delete[0] + where(criteria), values(criteria));
            }
            for (Row row : dataObject.inserts) {
                String columns = String.join(", ", row.values.keySet());
                String sql = "INSERT INTO " + row.table + " (" + columns + ") VALUES (" + "?,".repeat(row.values.size() - 1) + "?)";
                try (PreparedStatement statement = prepare(connection, sql, row.values.values().toArray())) {
                    statement.executeUpdate();
                    try (ResultSet keys = statement.getGeneratedKeys()) {
                        if (keys.next()) {
                            row.set(keys.getMetaData().getColumnLabel(1), keys.getObject(1));
                        }
                    }
                }
            }
            for (Row row : dataObject.updates) {
                List<String> keys = new ArrayList<>();
                try (ResultSet primaryKeys = connection.getMetaData().getPrimaryKeys(null, null, row.table)) {
                    while (primaryKeys.next()) {
                        keys.add(primaryKeys.getString("COLUMN_NAME"));
                    }
                }
                List<Object> params = new ArrayList<>();
                StringBuilder sql = new StringBuilder("UPDATE " + row.table + " SET ");
                for (Map.Entry<String, Object> entry : row.values.entrySet()) {
                    sql.append(params.isEmpty() ? "" : ", ").append(entry.getKey()).append("=?");
                    params.add(entry.getValue());
                }
                sql.append(" WHERE 1=1");
                for (String key : keys) {
                    sql.append(" AND ").append(key).append("=?");
                    params.add(row.get(key));
                }
                execute(connection, sql.toString(), params.toArray());
            }
            dataObject.inserts.clear();
            dataObject.updates.clear();
            dataObject.deletes.clear();
        } catch (SQLException exception) {
            throw new DataAccessException(exception);
        }
    }

    public void update(UpdateQuery updateQuery) throws DataAccessException {
        UpdateQueryImpl query = (UpdateQueryImpl) updateQuery;
        List<Object> params = new ArrayList<>(query.updates.values());
        params.addAll(List.of(values(query.criteria)));
        execute("UPDATE " + query.table + " SET " + String.join("=?, ", query.updates.keySet()) + "=?" + where(query.criteria),
                params.toArray());
    }
}
