/*
 * Manages an embedded Apache Derby database kept under a caller-given options folder.
 * initOptionPath must run first: it sets the database path and the JDBC URL, which the connection
 * methods read, and the URL carries create=true so the database is created on first connection.
 * guaranteeTableExists and guaranteeColumnExists look the table or column up in the APP schema
 * metadata. They run the caller's DDL statements only when it is missing, and they log and return
 * false on any failure. getConnection hands out connections that callers must close, and shutdown
 * stops the Derby engine.
 */
package com.aliyun.odps.studio.component.util;

import com.aliyun.odps.studio.component.manager.StudioManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DerbyDBUtil {

    // 数据库名称
    private static final String DB_NAME = "MaxComputeStudioDb";

    private final static String getDbPath() {
        return DerbyDBUtil.DB_PATH;
    }

    // 数据库连接URL
    private static String CONNECTION_URL;
    private static String DB_PATH;

    public static void initOptionPath(String optionPath) {
        // Example: option path "/opt/options" gives "/opt/options/MaxComputeStudioDb" on Unix.
        DB_PATH = optionPath + File.separator + "MaxComputeStudioDb";
        StudioManager.getInstance().getStudioLogger().info(DerbyDBUtil.class, "====DB_PATH: " + DB_PATH);
        CONNECTION_URL = "jdbc:derby:" + getDbPath() + ";create=true";
    }



    // 保证表存在，如果不存在则创建
    public static boolean guaranteeTableExists(String tableName, String... statements) {
        Connection conn = null;
        ResultSet rs = null;
        Statement s = null;
        try {
            // Loads the embedded driver class so DriverManager can resolve the jdbc:derby URL.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            conn = DriverManager.getConnection(CONNECTION_URL);
            DatabaseMetaData dbmd = conn.getMetaData();

            // Derby stores unquoted identifiers in upper case, and this lookup is case-sensitive,
            // so tableName must match the stored form.
            rs = dbmd.getTables(null, "APP", tableName, null);
            // Statements run in the given order only when no table matched. If one fails, later
            // ones are skipped and false is returned, while earlier ones stay applied under JDBC's
            // default auto-commit.
            if (!rs.next()) {
                s = conn.createStatement();
                for (String statement : statements) {
                    s.execute(statement);
                }
            }
            StudioManager.getInstance().getStudioLogger().info(DerbyDBUtil.class, String.format("init local MaxCompute DB table %s success", tableName));
            return true;
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(DerbyDBUtil.class, String.format("init local MaxCompute DB table %s fail", tableName), t);
            return false;
        } finally {
            DerbyDBUtil.close(s);
            DerbyDBUtil.close(rs);
            DerbyDBUtil.close(conn);
        }
    }

    // 保证列存在
    public static boolean guaranteeColumnExists(String tableName, String columnName,
                                                String... statements) {
        Connection conn = null;
        ResultSet rs = null;
        Statement s = null;
        try {
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            conn = DriverManager.getConnection(CONNECTION_URL);
            DatabaseMetaData dbmd = conn.getMetaData();

            // columnName is matched the same case-sensitive way against the stored identifier.
            rs = dbmd.getColumns(null, "APP",tableName, columnName);
            if (!rs.next()) {
                s = conn.createStatement();
                for (String statement : statements) {
                    s.execute(statement);
                }
            }
            StudioManager.getInstance().getStudioLogger().info(DerbyDBUtil.class, String.format("add local MaxCompute DB table %s , column %s success", tableName, columnName));
            return true;
        } catch (Throwable t) {
            StudioManager.getInstance().getStudioLogger().error(DerbyDBUtil.class, String.format("add local MaxCompute DB table %s , column %s fail", tableName, columnName), t);
            return false;
        } finally {
            DerbyDBUtil.close(s);
            DerbyDBUtil.close(rs);
            DerbyDBUtil.close(conn);
        }
    }

    // 获取数据库连接
    public static Connection getConnection() throws SQLException {
        // Each call opens a new connection that the caller owns and must close, for example with
        // close.
        return DriverManager.getConnection(CONNECTION_URL);
    }

    // 关闭Derby
    public static void shutdown() {
        try {
            // A shutdown URL with no database name stops the whole Derby engine; Derby signals a
            // successful engine shutdown by throwing SQLException with state XJ015, so the catch
            // branch is the normal path.
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
            StudioManager.getInstance().getStudioLogger().info(DerbyDBUtil.class, "Database shut down normally");
        } catch (SQLException se) {
            if (se.getSQLState().equals("XJ015")) {
                // we got the expected exception
            }
            StudioManager.getInstance().getStudioLogger().warn(DerbyDBUtil.class, "Database shut down exception", se);
        }
    }

    /**
     * Accepts any AutoCloseable so that statements, result sets and connections share one
     * null-tolerant closer; failures are logged, not thrown.
     */
    public static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().error(DerbyDBUtil.class, "close fail", e);
            }
        }
    }
}
