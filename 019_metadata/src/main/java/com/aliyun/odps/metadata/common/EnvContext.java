/*
 * Holds request identity fields (request id, project, user, cluster) together with string keys for
 * request headers and a client version value.
 */
package com.aliyun.odps.metadata.common;

public class EnvContext {
    /**
     * The fields are public and mutable; MetadataClient passes a fresh instance with all four left
     * null.
     */
    public String requestId;
    public String project;
    public String user;
    public String cluster;

    public static final String META_CLIENT_VERSION_1_0_1 = "meta_client_version.1.0.1";

    // Request headers: versions
    public static final String REQ_HEAD_META_CLIENT_VERSION = "meta_client_version";

    // Request headers: client info
    public static final String REQ_HEAD_CLIENT_HOST = "client_host";
    public static final String REQ_HEAD_CLIENT_CHANNEL = "client_channel";

    // Request headers: trace
    public static final String REQ_HEAD_TRACER_TIME = "trace:gtime";
}
