package com.aliyun.openservices.odps.jobs.dt;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

public class OTSDataSource extends DTDataSource {
    private static final String ACCESS_ID = "access.id";
    private static final String ACCESS_KEY = "access.key";
    private static final String OTS_SERVER = "ots.server";
    private static final String SCHEME = "ots://";

    private String table;

    public OTSDataSource(String table) {
        setTable(table);
    }

    @Override
    public String getAbsolutePath() {
        return new StringBuffer().append(SCHEME).append(table).toString();
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        CodingUtils.assertStringNotNullOrEmpty(table, "table");
        this.table = table;
    }

    /**
     * Access id, key and server live in the shared properties map and are null until set.
     */
    public String getAccessId() {
        return this.<String>getProperty(ACCESS_ID);
    }

    public void setAccessId(String value) {
        this.setProperty(ACCESS_ID, value);
    }

    public String getAccessKey() {
        return this.<String>getProperty(ACCESS_KEY);
    }

    public void setAccessKey(String value) {
        this.setProperty(ACCESS_KEY, value);
    }

    public String getServer() {
        return this.<String>getProperty(OTS_SERVER);
    }

    public void setServer(String value) {
        this.setProperty(OTS_SERVER, value);
    }
}
