package com.aliyun.openservices.odps.jobs.dt;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

public class MySQLDataSource extends DTDataSource {
    private static final String USER_KEY = "user";
    private static final String PASSWORD_KEY = "password";
    private static final String SQL_KEY = "sql";
    private static final String SCHEME = "mysql://";

    private String host;
    private Integer port;
    private String database;
    private String table;

    /**
     * Leaves port and table null, so the URL stops after the database.
     */
    public MySQLDataSource(String host, String database) {
        this(host, null, database, null);
    }

    public MySQLDataSource(String host, Integer port, String database, String table) {
        setHost(host);
        setPort(port);
        setDatabase(database);
        setTable(table);
    }

    @Override
    public String getAbsolutePath() {
        final String DELIMETER = "/";
        StringBuilder builder = new StringBuilder();
        builder.append(SCHEME).append(host);
        if (port != null) {
            builder.append(":").append(port.toString());
        }
        builder.append(DELIMETER).append(database);
        // A null or empty table adds no trailing segment.
        if (table != null && table.length() > 0) {
            builder.append(DELIMETER).append(table);
        }
        return builder.toString();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        CodingUtils.assertStringNotNullOrEmpty(host, "host");
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        CodingUtils.assertStringNotNullOrEmpty(database, "database");
        this.database = database;
    }

    public String getTable() {
        return table;
    }

    /**
     * Not asserted, since a missing table only shortens the URL.
     */
    public void setTable(String table) {
        this.table = table;
    }

    public String getUser() {
        return this.<String>getProperty(USER_KEY);
    }

    public void setUser(String value) {
        this.setProperty(USER_KEY, value);
    }

    public String getPassword() {
        return this.<String>getProperty(PASSWORD_KEY);
    }

    public void setPassword(String value) {
        this.setProperty(PASSWORD_KEY, value);
    }

    public String getSql() {
        return this.<String>getProperty(SQL_KEY);
    }

    public void setSql(String value) {
        this.setProperty(SQL_KEY, value);
    }
}
