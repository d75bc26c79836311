package com.aliyun.openservices.odps.jobs.dt;

public class ODPSDataSource extends DTDataSource {
    private static final String ACCESS_ID = "access.id";
    private static final String ACCESS_KEY = "access.key";
    private static final String ODPS_SERVER = "odps.server";
    private static final String SCHEME = "odps://";

    private String project;
    private String table;
    private String partition;

    /**
     * Leaves the partition null, so the path ends at the table.
     */
    public ODPSDataSource(String project, String table) {
        this(project, table, null);
    }

    public ODPSDataSource(String project, String table, String partition) {
        setProject(project);
        setTable(table);
        setPartition(partition);
    }

    @Override
    public String getAbsolutePath() {
        final String DELIMETER = "/";
        StringBuilder builder = new StringBuilder();
        builder.append(SCHEME).append(project).append(DELIMETER).append(table);
        if (partition != null && partition.length() > 0) {
            builder.append(DELIMETER).append(partition);
        }
        return builder.toString();
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }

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
        return this.<String>getProperty(ODPS_SERVER);
    }

    public void setServer(String value) {
        this.setProperty(ODPS_SERVER, value);
    }
}
