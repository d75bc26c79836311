package com.aliyun.odps.studio.debugger;

/**
 * Mutable holder that parseVertexInfo fills with the ip, the prefixed path and the log id.
 */
public class VertexInfo {
    public String ip;
    public String path;
    public String logId;
}
