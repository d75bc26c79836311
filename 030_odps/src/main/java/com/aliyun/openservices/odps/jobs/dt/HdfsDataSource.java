package com.aliyun.openservices.odps.jobs.dt;

import com.aliyun.openservices.odps.common.utils.CodingUtils;

public class HdfsDataSource extends DTDataSource {
    private static final String HADOOP_JOB_UGI = "hadoop.job.ugi";
    private static final String HADOOP_REPLICA = "hadoop.replica";
    private static final String FORMAT = "Format";
    private static final String SCHEME = "hdfs://";

    private String namenode;
    private Integer port;
    private String filePath;

    /**
     * Leaves the port null, so the path is written without a port.
     */
    public HdfsDataSource(String namenode, String filePath) {
        this(namenode, null, filePath);
    }

    public HdfsDataSource(String namenode, Integer port, String filePath) {
        setNamenode(namenode);
        setPort(port);
        setFilePath(filePath);
    }

    @Override
    public String getAbsolutePath() {
        StringBuilder builder = new StringBuilder();
        builder.append(SCHEME).append(namenode);
        if (port != null) {
            builder.append(":").append(port.toString());
        }
        builder.append("/").append(filePath);
        return builder.toString();
    }

    public String getNamenode() {
        return namenode;
    }

    public void setNamenode(String namenode) {
        CodingUtils.assertStringNotNullOrEmpty(namenode, "paramName");
        this.namenode = namenode;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Null is allowed and means the URL carries no port.
     */
    public void setPort(Integer port) {
        this.port = port;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        CodingUtils.assertStringNotNullOrEmpty(filePath, "filePath");
        this.filePath = filePath;
    }

    public String getHadoopJobUgi() {
        return this.<String>getProperty(HADOOP_JOB_UGI);
    }

    public void setHadoopJobUgi(String value) {
        this.setProperty(HADOOP_JOB_UGI, value);
    }

    /**
     * Returns null when no replica count has been set.
     */
    public Integer getHadoopReplica() {
        return this.<Integer>getProperty(HADOOP_REPLICA);
    }

    public void setHadoopReplica(Integer value) {
        this.setProperty(HADOOP_REPLICA, value);
    }

    public String getFormat() {
        return this.<String>getProperty(FORMAT);
    }

    public void setFormat(String value) {
        this.setProperty(FORMAT, value);
    }
}
