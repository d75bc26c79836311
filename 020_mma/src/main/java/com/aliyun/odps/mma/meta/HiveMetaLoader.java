/*
 * Opens one JDBC connection in open, reuses it for every listing call and drops it in close.
 * checkConfig uses a separate connection that is closed at once. Databases come from schema rows
 * and tables from table rows. Columns come from column rows, with precision and scale attached to
 * decimal types.
 */
package com.aliyun.odps.mma.meta;

import com.aliyun.odps.mma.config.SourceConfig;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Metadata of a Hive source read over its JDBC settings (hive.jdbc.url, username, password) through
 * the standard JDBC metadata calls, so any JDBC source with a driver on the class path answers too.
 * That API names no partitions, so a source read this way lists none.
 */
public class HiveMetaLoader implements MetaLoader {
    /**
     * Null before open and after close; the list and meta calls dereference it and need open
     * first.
     */
    private Connection conn;

    /**
     * Shared by checkConfig and open. A missing url fails here with a clear SQLException before
     * any driver is asked; username and password are passed on even when null.
     */
    public static Connection connect(SourceConfig config) throws SQLException {
        String url = config.getConfig(SourceConfig.HIVE_JDBC_URL);
        if (Objects.isNull(url)) {
            throw new SQLException(SourceConfig.HIVE_JDBC_URL + " is not set");
        }
        return DriverManager.getConnection(url,
                config.getConfig(SourceConfig.HIVE_JDBC_USERNAME),
                config.getConfig(SourceConfig.HIVE_JDBC_PASSWORD));
    }

    @Override
    public void checkConfig(SourceConfig config) throws Exception {
        try (Connection c = connect(config)) {
            // getSchemas makes the driver answer a real metadata call; try-with-resources closes
            // the connection afterwards.
            c.getMetaData().getSchemas().close();
        }
    }

    @Override
    public void open(SourceConfig config) throws Exception {
        conn = connect(config);
    }

    @Override
    public List<String> listDatabases() throws Exception {
        List<String> dbs = new ArrayList<>();
        try (ResultSet rs = conn.getMetaData().getSchemas()) {
            while (rs.next()) {
                String db = rs.getString("TABLE_SCHEM");
                // Skips INFORMATION_SCHEMA in any case; a null schema name does not match the
                // filter and is kept.
                if (!"INFORMATION_SCHEMA".equalsIgnoreCase(db)) {
                    dbs.add(db);
                }
            }
        }
        return dbs;
    }

    @Override
    public List<String> listTables(String db) throws Exception {
        List<String> tables = new ArrayList<>();
        // A null catalog and null types match all of them, and "%" matches every table name. db is
        // passed as a schema pattern.
        try (ResultSet rs = conn.getMetaData().getTables(null, db, "%", null)) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    @Override
    public TableMeta getTableMeta(String db, String table) throws Exception {
        DatabaseMetaData md = conn.getMetaData();
        String type = null;
        // Only the first matching row's TABLE_TYPE is used. No row leaves type null, which is the
        // signal for a missing table below.
        try (ResultSet rs = md.getTables(null, db, table, null)) {
            if (rs.next()) {
                type = rs.getString("TABLE_TYPE");
            }
        }
        if (Objects.isNull(type)) {
            throw new SQLException(String.format("table %s.%s does not exist", db, table));
        }
        List<ColumnMeta> columns = new ArrayList<>();
        try (ResultSet rs = md.getColumns(null, db, table, "%")) {
            while (rs.next()) {
                String colType = rs.getString("TYPE_NAME");
                String upper = colType.toUpperCase();
                if ((upper.equals("DECIMAL") || upper.equals("NUMERIC"))) {
                    // Appends precision and scale in the driver's own case: DECIMAL with
                    // COLUMN_SIZE 10 and DECIMAL_DIGITS 2 gives "DECIMAL(10,2)".
                    colType = String.format("%s(%d,%d)", colType, rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"));
                }
                columns.add(new ColumnMeta(rs.getString("COLUMN_NAME"), colType, rs.getString("REMARKS")));
            }
        }
        // The partition column list is always empty here, matching listPartitions.
        return new TableMeta(db, table, type, columns, new ArrayList<>());
    }

    @Override
    public List<PartitionMeta> listPartitions(String db, String table) {
        // A new empty list on each call, so callers may add to it.
        return new ArrayList<>();
    }

    @Override
    public void close() {
        if (Objects.nonNull(conn)) {
            try {
                // Errors on close are ignored, and conn is cleared so a second close does nothing.
                conn.close();
            } catch (SQLException ignored) {
            }
            conn = null;
        }
    }
}
