/*
 * Holds the connection and retry settings that client builders share, and lets subclasses chain
 * setters through the TargetBuilder type parameter. Values come either from a
 * MetadataConfig.Config or from another builder. A client such as ClientBase reads them through
 * the getters once, at construction, so changes made to the builder after build() do not reach a
 * client that already exists.
 */
package com.aliyun.odps.metadata.client;

import com.aliyun.odps.metadata.common.MetadataConfig;

/**
 * TargetBuilder should be the subclass itself, as in MetaServerClient.Builder extends
 * AbstractBuilder<Builder>. Each setter casts this to that type unchecked, so a mismatched type
 * argument fails only where the returned value is used.
 */
public abstract class AbstractBuilder<TargetBuilder> {

    private MetadataConfig.Config config;

    private AddressSelector addrSelector;

    private int timeout = -1;

    private int connectTimeout = -1;

    private int maxRetryTimes = -1;

    private int maxConnectRetryTimes = -1; // the retry times of connect failure

    private int retryInterval = -1;

    private String clusterName = null;

    private String clusterNuwa = null;

    /**
     * Copies the numeric limits out of the config and keeps the config itself. Cluster name and
     * cluster Nuwa stay null until they are set.
     */
    public AbstractBuilder(MetadataConfig.Config config) {
        timeout = config.getTimeout();
        connectTimeout = config.getConnectTimeout();
        maxRetryTimes = config.getMaxRetryTimes();
        maxConnectRetryTimes = config.getMaxConnectRetryTimes();
        retryInterval = config.getRetryInterval();
        this.config = config;
    }

    /**
     * Copies every setting from a builder of any target type, so one kind of builder can start
     * from another's values. The address selector is not copied and stays null until
     * setAddrSelector is called.
     */
    public AbstractBuilder(AbstractBuilder<?> builder) {

        this.timeout = builder.getTimeout();
        this.connectTimeout = builder.getConnectTimeout();
        this.maxRetryTimes = builder.getMaxRetryTimes();
        this.maxConnectRetryTimes = builder.getMaxConnectRetryTimes();
        this.retryInterval = builder.getRetryInterval();
        this.clusterName = builder.getClusterName();
        this.clusterNuwa = builder.getClusterNuwa();

        this.config = builder.getConfig();

    }

    public MetadataConfig.Config getConfig() {
        return config;
    }

    public AddressSelector getAddrSelector() {
        return addrSelector;
    }

    public void setAddrSelector(AddressSelector addrSelector) {
        this.addrSelector = addrSelector;
    }

    public TargetBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return (TargetBuilder) this;
    }

    public TargetBuilder setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
        return (TargetBuilder) this;
    }

    public TargetBuilder setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
        return (TargetBuilder) this;
    }

    public TargetBuilder setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
        return (TargetBuilder) this;
    }

    public TargetBuilder setClusterName(String clusterName) {
        this.clusterName = clusterName;
        return (TargetBuilder) this;
    }

    public TargetBuilder setClusterNuwa(String clusterNuwa) {
        this.clusterNuwa = clusterNuwa;
        return (TargetBuilder) this;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public int getMaxConnectRetryTimes() {
        return maxConnectRetryTimes;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getClusterNuwa() {
        return clusterNuwa;
    }

    public abstract Object build();

}
