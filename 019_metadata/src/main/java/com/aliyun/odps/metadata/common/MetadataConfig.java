/*
 * Both server sections are parsed from one Properties object, each from its own key prefix, into
 * identical Config objects that the client builders each take one of. With no config file named,
 * an empty Properties object is used, so every setting keeps the default given by its field
 * initializer.
 */
package com.aliyun.odps.metadata.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the metadata clients, one section per server: keys "metastore.*" and "catalog.*"
 * (host, port, nuwa.url, timeout, connect.timeout, max.retry.times, max.connect.retry.times,
 * retry.interval; times in milliseconds) in a properties file. The default configuration is the file
 * named by the system property odps.metadata.config, else the built-in values.
 */
public class MetadataConfig {
    public static final String CONFIG_FILE_PROPERTY = "odps.metadata.config";

    public Config Metastore;
    public Config Catalog;

    public static class Config {
        private String host;
        private int port = -1;
        /**
         * A null host (no "host" key) makes the client builders use the name-service URL; the
         * builders read the port only when a host is present.
         */
        private String nuwaUrl;
        private int timeout = 60000;
        private int connectTimeout = 10000;
        private int maxRetryTimes = 2;
        private int maxConnectRetryTimes = 3;
        private int retryInterval = 1000;

        Config(Properties props, String section) {
            String p = section + ".";
            host = props.getProperty(p + "host");
            // Field initializers run before this constructor body, so each String.valueOf reads
            // the built-in default; for example, with no "metastore.timeout" key the timeout stays
            // 60000. A present but non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            port = Integer.parseInt(props.getProperty(p + "port", String.valueOf(port)));
            nuwaUrl = props.getProperty(p + "nuwa.url");
            timeout = Integer.parseInt(props.getProperty(p + "timeout", String.valueOf(timeout)));
            connectTimeout = Integer.parseInt(
                    props.getProperty(p + "connect.timeout", String.valueOf(connectTimeout)));
            maxRetryTimes = Integer.parseInt(
                    props.getProperty(p + "max.retry.times", String.valueOf(maxRetryTimes)));
            maxConnectRetryTimes = Integer.parseInt(props.getProperty(
                    p + "max.connect.retry.times", String.valueOf(maxConnectRetryTimes)));
            retryInterval = Integer.parseInt(
                    props.getProperty(p + "retry.interval", String.valueOf(retryInterval)));
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getNuwaUrl() {
            return nuwaUrl;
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
    }

    public MetadataConfig(Properties props) {
        Metastore = new Config(props, "metastore");
        Catalog = new Config(props, "catalog");
    }

    public static MetadataConfig defaultConfig() {
        String file = System.getProperty(CONFIG_FILE_PROPERTY);
        // An empty property value is treated as unset rather than as a file name.
        return file == null || file.isEmpty() ? new MetadataConfig(new Properties()) : loadConfig(file);
    }

    public static MetadataConfig loadConfig(String configFile) {
        Properties props = new Properties();
        // Try-with-resources closes the stream. A missing or unreadable file becomes an unchecked
        // RuntimeException, so the no-argument client builders, which call defaultConfig, fail
        // when constructed.
        try (InputStream in = new FileInputStream(configFile)) {
            props.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load metadata config " + configFile, e);
        }
        return new MetadataConfig(props);
    }
}
