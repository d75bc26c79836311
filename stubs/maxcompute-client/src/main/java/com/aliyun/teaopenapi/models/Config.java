// Stand-in for the API SDK runtime's client settings: only the members the migration agent sets.
package com.aliyun.teaopenapi.models;

public class Config {
    private String regionId;
    private String endpoint;
    private String protocol = "https";
    private String accessKeyId;
    private String accessKeySecret;

    public Config setRegionId(String regionId) { this.regionId = regionId; return this; }
    public Config setEndpoint(String endpoint) { this.endpoint = endpoint; return this; }
    public Config setProtocol(String protocol) { this.protocol = protocol; return this; }
    public Config setAccessKeyId(String accessKeyId) { this.accessKeyId = accessKeyId; return this; }
    public Config setAccessKeySecret(String accessKeySecret) { this.accessKeySecret = accessKeySecret; return this; }

    public String getRegionId() { return regionId; }
    public String getEndpoint() { return endpoint; }
    public String getProtocol() { return protocol; }
    public String getAccessKeyId() { return accessKeyId; }
    public String getAccessKeySecret() { return accessKeySecret; }
}
