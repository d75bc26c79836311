package com.aliyun.odps.mma.agent.utils;

import com.aliyun.odps.mma.config.SourceConfig;

import java.util.List;
import java.util.Map;

/**
 * The ini sections that hold per-source settings, named after the source type, and the keys each may
 * set. Their values override the config the server sends.
 */
public class SourceConfigList {
    /**
     * The JDBC settings plus the metastore's Kerberos keys.
     */
    private static final List<String> HIVE_KEYS = List.of(
            SourceConfig.HIVE_JDBC_URL,
            SourceConfig.HIVE_JDBC_USERNAME,
            SourceConfig.HIVE_JDBC_PASSWORD,
            "hive.metastore.sasl.enabled",
            "hive.metastore.kerberos.principal",
            "hive.metastore.kerberos.keytab.file",
            "java.security.krb5.conf"
    );

    public static Map<String, List<String>> getSourceConfigKeys() {
        // Keys are SourceType names and both Hive types share one list; a type missing here gets
        // no keys.
        return Map.of("HIVE", HIVE_KEYS, "HIVE_OSS", HIVE_KEYS);
    }
}
