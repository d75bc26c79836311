/*
 * Holds a client's timeouts, retry limits and cluster attributes, copied once from a builder at
 * construction. The setters change only this client, and the fields stay package-visible for code
 * in this package.
 */
package com.aliyun.odps.metadata.client;

public class ClientBase {

    int timeout;
    int connectTimeout;
    int maxRetryTimes;
    int retryInterval;
    String clusterName;
    String clusterNuwaAttr;

    /**
     * maxConnectRetryTimes is not taken here; it reaches a client only through the address
     * selector that its builder creates.
     */
    protected ClientBase(AbstractBuilder<?> builder) {
        this.timeout = builder.getTimeout();
        this.maxRetryTimes = builder.getMaxRetryTimes();
        this.retryInterval = builder.getRetryInterval();
        this.connectTimeout = builder.getConnectTimeout();
        this.clusterName = builder.getClusterName();
        this.clusterNuwaAttr = builder.getClusterNuwa();
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getClusterNuwaAttr() {
        return clusterNuwaAttr;
    }

    public void setClusterNuwaAttr(String clusterNuwaAttr) {
        this.clusterNuwaAttr = clusterNuwaAttr;
    }
}
