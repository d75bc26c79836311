package com.aliyun.odps.mma.config;

import com.aliyun.odps.mma.agent.utils.SourceConfigList;
import com.aliyun.odps.mma.constant.SourceType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Connection settings of one data source, keyed by the names the server and the ini use. On the agent
 * the values live in memory: openMemMode() must come before any other call.
 */
public class SourceConfig {
    public static final String HIVE_JDBC_URL = "hive.jdbc.url";
    public static final String HIVE_JDBC_USERNAME = "hive.jdbc.username";
    public static final String HIVE_JDBC_PASSWORD = "hive.jdbc.password";

    private final SourceType sourceType;
    private final String sourceId;
    /**
     * Object values because the server's config may nest objects (see getMap); null until
     * openMemMode().
     */
    private Map<String, Object> configs;

    public SourceConfig(SourceType sourceType, String sourceId) {
        this.sourceType = sourceType;
        this.sourceId = sourceId;
    }

    public void openMemMode() {
        configs = new HashMap<>();
    }

    public void initFromMap(Map<String, Object> values) {
        // putAll overwrites keys already present, so whichever of initFromMap and setConfig runs
        // last decides a key's value.
        configs.putAll(values);
    }

    /**
     * The keys an ini section of this source type may set.
     */
    public List<String> getConfigKeys() {
        // Looked up by the enum's name, e.g. "HIVE_OSS"; a type not listed gets an empty list.
        return SourceConfigList.getSourceConfigKeys().getOrDefault(sourceType.name(), List.of());
    }

    public void setConfig(String key, String value) {
        configs.put(key, value);
    }

    public String getConfig(String key) {
        Object value = configs.get(key);
        // Values that are not strings, such as numbers or booleans, come back as their toString().
        return Objects.isNull(value) ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        // An absent key gives false, as does any text other than "true" in any case.
        return Boolean.parseBoolean(getConfig(key));
    }

    /**
     * A nested object of the server's config (such as a file reference) with its values as strings;
     * empty when the key is absent.
     */
    public Map<String, String> getMap(String key) {
        Map<String, String> result = new HashMap<>();
        // A present value that is not a Map also gives an empty result; keys become strings, null
        // values stay null.
        if (configs.get(key) instanceof Map) {
            ((Map<?, ?>) configs.get(key)).forEach((k, v) -> result.put(String.valueOf(k), Objects.isNull(v) ? null : v.toString()));
        }
        return result;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public String getSourceId() {
        return sourceId;
    }
}
