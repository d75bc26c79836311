/*
 * Pulls rows from a database through a JDBC driver loaded at run time from a jar, one record per
 * extractRecord call. The constructor connects, runs the query and keeps the result set and its
 * metadata. extractRecord walks the result set and, once it is exhausted, closes the statement,
 * connection and class loader through closeAll.
 */
package com.aliyun.odps.etl.core.extract;

import com.aliyun.odps.etl.core.api.ETLCompilationException;
import com.aliyun.odps.etl.core.api.ETLRuntimeException;
import com.aliyun.odps.etl.core.api.Extractable;
import com.aliyun.odps.etl.core.api.Record;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ReadJDBC implements Extractable {
    private final ResultSetMetaData metaData;
    private final ResultSet resultSet;
    private URLClassLoader urlLoader;
    private Connection conn;
    private Statement stmt;

    public ReadJDBC(String url, String username, String password, String driver, String jar, String query) {
        // Set to true only after every step succeeds; the finally block uses it to release
        // whatever was opened when any step throws, unchecked exceptions included.
        boolean opened = false;
        try {
            // The driver jar gets its own class loader whose parent is this class's loader, so the
            // driver class need not be on the main class path.
            urlLoader = new URLClassLoader(new URL[]{new File(jar).toURI().toURL()}, getClass().getClassLoader());

            Properties properties = new Properties();
            properties.put("user", username);
            properties.put("password", password);
            Driver jdbc = (Driver) Class.forName(driver, true, urlLoader).newInstance();
            conn = jdbc.connect(url, properties);
            stmt = conn.createStatement();
            resultSet = stmt.executeQuery(query);
            metaData = resultSet.getMetaData();
            opened = true;
        } catch (ClassNotFoundException e) {
            throw new ETLCompilationException(driver + " not found. Please add JDBC driver jar to `lib'", e);
        } catch (SQLException e) {
            throw new ETLCompilationException(e.getMessage(), e);
        } catch (MalformedURLException e) {
            throw new ETLCompilationException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new ETLCompilationException(e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new ETLCompilationException(e.getMessage(), e);
        } finally {
            if (!opened) {
                closeAll();
            }
        }
    }

    @Override
    public Record extractRecord() {
        try {
            // Checking conn first makes calls after closeAll return null without touching the
            // result set again.
            if (conn != null && resultSet.next()) {
                Record record = new Record();
                // JDBC columns are numbered from 1, so index i maps to column i + 1; every value
                // is read as a string and keyed by its column name.
                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    record.put(metaData.getColumnName(i + 1), resultSet.getString(i + 1));
                }
                return record;
            } else {
                closeAll();
                return null;
            }
        } catch (SQLException e) {
            throw new ETLRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Each close is tried on its own and its failure ignored, so one failing close does not stop
     * the others; the fields are nulled so later calls see the reader as closed.
     */
    private void closeAll() {
        try { if (stmt != null) stmt.close(); } catch (SQLException ignored) { }
        try { if (conn != null) conn.close(); } catch (SQLException ignored) { }
        try { if (urlLoader != null) urlLoader.close(); } catch (IOException ignored) { }
        stmt = null;
        conn = null;
        urlLoader = null;
    }

}
