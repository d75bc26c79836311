/*
 * Declares the table option keys read by the ODPS source and sink factories and checked by the
 * legacy sink validator. Each key is written in camel case and lowercased when the option is
 * built, so the real key is all lowercase; for example, endPoint becomes endpoint. Options without
 * a default return null from get when unset, while the others fall back to the values declared
 * here.
 */
package com.alibaba.ververica.connectors.odps;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/**
 * ODPS options.
 */
public class OdpsOptions {

    public static final ConfigOption<String> END_POINT =
            ConfigOptions.key("endPoint".toLowerCase())
                    .stringType()
                    .noDefaultValue();

    public static final ConfigOption<String> TUNNEL_END_POINT =
            ConfigOptions.key("tunnelEndPoint".toLowerCase())
                    .stringType()
                    .noDefaultValue();

    public static final ConfigOption<String> PROJECT_NAME =
            ConfigOptions.key("project".toLowerCase())
                    .stringType()
                    .noDefaultValue();

    public static final ConfigOption<String> TABLE_NAME =
            ConfigOptions.key("tableName".toLowerCase())
                    .stringType()
                    .noDefaultValue();

    public static final ConfigOption<String> ACCESS_ID =
            ConfigOptions.key("accessId".toLowerCase())
                    .stringType()
                    .noDefaultValue();

    public static final ConfigOption<String> ACCESS_KEY =
            ConfigOptions.key("accessKey".toLowerCase())
                    .stringType()
                    .noDefaultValue();

    /**
     * Read by both factories; on the source it cannot be combined with startPartition.
     */
    public static final ConfigOption<String> PARTITION =
            ConfigOptions.key("partition".toLowerCase())
                    .stringType()
                    .noDefaultValue();

    /**
     * Read only by the source factory; default 100.
     */
    public static final ConfigOption<Integer> MAX_PARTITION_COUNT =
            ConfigOptions.key("maxPartitionCount".toLowerCase())
                    .intType()
                    .defaultValue(100)
                    .withDescription("The max partition count limit allowed to read.");

    /**
     * Read only by the source factory; valid only when partition is unset and useNewApi is true.
     */
    public static final ConfigOption<String> START_PARTITION =
            ConfigOptions.key("startPartition".toLowerCase())
                    .stringType()
                    .noDefaultValue();

    /**
     * Accepted only by the sink factory; default 100.
     */
    public static final ConfigOption<Integer> DYNAMIC_PART_LIMIT =
            ConfigOptions.key("dynamicPartitionLimit".toLowerCase())
                    .intType()
                    .defaultValue(100);

    /**
     * 30 * 1000L is 30000.
     */
    public static final ConfigOption<Long> FLUSH_INTERVAL_MS_CONF =
            ConfigOptions.key("flushIntervalMs".toLowerCase())
                    .longType()
                    .defaultValue(30 * 1000L);

    /**
     * Default of 5, typed as a long.
     */
    public static final ConfigOption<Long> FLUSH_RETRY_COUNT =
            ConfigOptions.key("flushRetryCount".toLowerCase())
                    .longType()
                    .defaultValue(5L);

    /**
     * 3L * 1000L is 3000.
     */
    public static final ConfigOption<Long> FLUSH_RETRY_INTERVAL =
            ConfigOptions.key("flushRetryInterval".toLowerCase())
                    .longType()
                    .defaultValue(3L * 1000L);

    /**
     * 64 * 1024 is computed in int as 65536, then multiplied by 1024L as a long, giving 67108864.
     */
    public static final ConfigOption<Long> BATCH_SIZE =
            ConfigOptions.key("batchSize".toLowerCase())
                    .longType()
                    .defaultValue(64 * 1024 * 1024L);

    public static final ConfigOption<String> ZORDER_COLUMNS =
            ConfigOptions.key("zorderColumns".toLowerCase())
                    .stringType()
                    .defaultValue("");

    /**
     * The key is usestreamtunnel, not usestreamingtunnel, despite the constant name. Its
     * description marks this upload path as at-least-once.
     */
    public static final ConfigOption<Boolean> USE_STREAMING_TUNNEL =
            ConfigOptions.key("useStreamTunnel".toLowerCase())
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            "Whether to use ODPS streaming tunnel to upload data, false by default. "
                                    +
                                    "Note that ODPS streaming tunnel sink is an at-least-once sink. "
                                    +
                                    "Do not use this if you need exactly-once semantics. "
                                    +
                                    "See https://help.aliyun.com/document_detail/197308.html for more info.");

    public static final ConfigOption<Integer> SLOT_NUM =
            ConfigOptions.key("slotNum".toLowerCase())
                    .intType()
                    .defaultValue(0);

    /**
     * No default, so an unset key gives null to the blacklist parser in the source factory.
     */
    public static final ConfigOption<String> OPTIONAL_CACHE_RELOAD_TIME_BLACKLIST =
            ConfigOptions.key("cacheReloadTimeBlackList".toLowerCase())
                    .stringType()
                    .noDefaultValue();

    /**
     * Given in seconds; the source factory multiplies it by 1000 to get milliseconds.
     */
    public static final ConfigOption<Integer> SUBSCRIBE_INTERVAL_IN_SEC =
            ConfigOptions.key("subscribeIntervalInSec".toLowerCase())
                    .intType()
                    .defaultValue(30);

    /**
     * The key is retrytimes although the constant is RETRY_TIME.
     */
    public static final ConfigOption<Integer> RETRY_TIME =
            ConfigOptions.key("retryTimes".toLowerCase())
                    .intType()
                    .defaultValue(3);

    /**
     * The key is maxloadretries although the constant is MAX_RELOAD_RETRIES; default 10.
     */
    public static final ConfigOption<Integer> MAX_RELOAD_RETRIES =
            ConfigOptions.key("maxLoadRetries".toLowerCase())
                    .intType()
                    .defaultValue(10);

    public static final ConfigOption<Integer> SLEEP_MILLIS =
            ConfigOptions.key("sleepMillis".toLowerCase())
                    .intType()
                    .defaultValue(1000);

    /**
     * Typed as a long, unlike fetchCount, and passed to the source as maxCountPerReader.
     */
    public static final ConfigOption<Long> MAX_COUNT_PER_READER =
            ConfigOptions.key("maxCountPerReader".toLowerCase())
                    .longType()
                    .defaultValue(500000L)
                    .withDescription("The maximum number of records that one odps reader can"
                            + " fetch for ODPS lookup table.");

    public static final ConfigOption<Integer> FETCH_COUNT =
            ConfigOptions.key("fetchCount".toLowerCase())
                    .intType()
                    .defaultValue(100)
                    .withDescription("The number of records fetched in one pass for new source API.");

    /**
     * Flink parses the value as an enum name among RAW, ZLIB and SNAPPY; OdpsCompressOption later
     * prefixes that name with ODPS_.
     */
    public static final ConfigOption<OdpsCompressOption.Algorithm> COMPRESS_ALGORITHM =
            ConfigOptions.key("compressAlgorithm".toLowerCase())
                    .enumType(OdpsCompressOption.Algorithm.class)
                    .defaultValue(OdpsCompressOption.Algorithm.ZLIB)
                    .withDescription("Compression algorithm for odps tunnels.");

    /**
     * Level 1 here and strategy 0 below match the no-argument OdpsCompressOption constructor.
     */
    public static final ConfigOption<Integer> COMPRESS_LEVEL =
            ConfigOptions.key("compressLevel".toLowerCase())
                    .intType()
                    .defaultValue(1)
                    .withDescription("Compress level for odps tunnel.");

    public static final ConfigOption<Integer> COMPRESS_STRATEGY =
            ConfigOptions.key("compressStrategy".toLowerCase())
                    .intType()
                    .defaultValue(0)
                    .withDescription("Compress strategy for odps tunnel.");

    public static final ConfigOption<Integer> NUM_FLUSH_THREADS =
            ConfigOptions.key("numFlushThreads".toLowerCase())
                    .intType()
                    .defaultValue(1)
                    .withDescription("Number of threads for flushing records into ODPS tunnel. "
                            + "Only useful for dynamic partition sinks.");

    /**
     * The description reads NUM_FLUSH_THREADS.key(), which is numflushthreads. This field must
     * stay declared after NUM_FLUSH_THREADS so that static initialization finds that option
     * already set.
     */
    public static final ConfigOption<Integer> MAX_NUM_FLUSH_THREADS =
            ConfigOptions.key("maxNumFlushThreads".toLowerCase())
                    .intType()
                    .defaultValue(16)
                    .withDescription("Maximum value for " + NUM_FLUSH_THREADS.key() + ". "
                            + "Modify this value if user is sure that he wants"
                            + " more flushing threads.");
}
