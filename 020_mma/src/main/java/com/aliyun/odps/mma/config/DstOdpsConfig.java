/*
 * Keeps the destination settings as strings in one map under the fixed key names below. Typed
 * setters write the values, and getConfig reads any of them by key.
 */
package com.aliyun.odps.mma.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Endpoints and credentials of the destination project service. On the agent the values live in
 * memory: openMemMode() must come before any other call.
 */
public class DstOdpsConfig {
    public static final String MC_ENDPOINT = "mc.endpoint";
    public static final String MC_DATA_ENDPOINT = "mc.data.endpoint";
    public static final String MC_TUNNEL_ENDPOINT = "mc.tunnel.endpoint";
    public static final String MC_AUTH_ACCESS_ID = "mc.auth.access.id";
    public static final String MC_AUTH_ACCESS_KEY = "mc.auth.access.key";

    /**
     * Null until openMemMode, so any get or set before it throws NullPointerException.
     */
    private Map<String, String> configs;

    /**
     * Calling it again drops every value set so far.
     */
    public void openMemMode() {
        configs = new HashMap<>();
    }

    /**
     * A key that was never set gives null.
     */
    public String getConfig(String key) {
        return configs.get(key);
    }

    public String getMcEndpoint() {
        return configs.get(MC_ENDPOINT);
    }

    public void setMcEndpoint(String value) {
        configs.put(MC_ENDPOINT, value);
    }

    public void setMcDataEndpoint(String value) {
        configs.put(MC_DATA_ENDPOINT, value);
    }

    public void setMcTunnelEndpoint(String value) {
        configs.put(MC_TUNNEL_ENDPOINT, value);
    }

    public void setMcAuthAccessId(String value) {
        configs.put(MC_AUTH_ACCESS_ID, value);
    }

    public void setMcAuthAccessKey(String value) {
        configs.put(MC_AUTH_ACCESS_KEY, value);
    }
}
