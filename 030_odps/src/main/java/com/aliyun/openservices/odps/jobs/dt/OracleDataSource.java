package com.aliyun.openservices.odps.jobs.dt;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

public class OracleDataSource extends DTDataSource {
    private static final String USER_KEY = "user";
    private static final String PASSWORD_KEY = "password";
    private static final String SQL_KEY = "sql";
    private static final String SCHEME = "oracle://";

    private String host;
    private Integer port;
    private String schema;
    private String table;

    /**
     * Leaves port and table null, so the URL ends at the schema.
     */
    public OracleDataSource(String host, String schema) {
        this(host, null, schema, null);
    }

    public OracleDataSource(String host, Integer port, String schema, String table) {
        setHost(host);
        setPort(port);
        setSchema(schema);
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
        builder.append(DELIMETER).append(schema);
        // An empty table string is treated like null and adds no segment.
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

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        CodingUtils.assertStringNotNullOrEmpty(schema, "schema");
        this.schema = schema;
    }

    public String getTable() {
        return table;
    }

    /**
     * Not asserted, since a null or empty table just leaves the URL ending at the schema.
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
