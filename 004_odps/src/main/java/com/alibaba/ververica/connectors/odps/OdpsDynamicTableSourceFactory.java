/*
 * Builds the ODPS table source from table options under the identifier odps. After the helper
 * validates options against the declared sets, it builds the connection config, takes the physical
 * schema and reads each tuning option into a local value. It then checks that partition and
 * startPartition are not combined and that startPartition comes with the new API. Finally it
 * assembles cache and compression settings and passes everything to OdpsDynamicTableSource.
 */
package com.alibaba.ververica.connectors.odps;

import com.alibaba.ververica.connectors.common.dim.DimOptions;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;
import com.alibaba.ververica.connectors.common.util.ContextUtil;
import com.alibaba.ververica.connectors.odps.source.OdpsDynamicTableSource;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;

/** Odps dynamic table source factory. */
public class OdpsDynamicTableSourceFactory implements DynamicTableSourceFactory {

    public static final String IDENTIFIER = "odps";

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        Context normalizedContext = ContextUtil.normalizeContext(this, context);

        final FactoryUtil.TableFactoryHelper helper =
                FactoryUtil.createTableFactoryHelper(this, normalizedContext);
        final ReadableConfig config = helper.getOptions();
        helper.validate();

        // The connection config is built once from the validated options and handed to the source.
        final OdpsConf odpsConf = OdpsUtils.createOdpsConf(config);

        // Only physical columns are kept, so computed columns never reach the reader.
        final TableSchema tableSchema =
                TableSchemaUtils.getPhysicalSchema(normalizedContext.getCatalogTable().getSchema());

        String mode = config.get(VervericaTableOptions.BLINK_ENVIRONMENT_TYPE_KEY);
        // Two names are kept: the Flink catalog object name and the ODPS table from the tableName
        // option, which can differ.
        String tableName = normalizedContext.getObjectIdentifier().getObjectName();
        String odpsTable = config.get(OdpsOptions.TABLE_NAME);

        long maxRowCount;
        // An explicitly set maxRowCount wins; only when it is absent does the cache size option
        // supply the limit, including its default. contains asks whether the key was set, unlike
        // get, which falls back to a default. The cast needs the options object to be a
        // Configuration, or it throws ClassCastException.
        if (((Configuration) config).contains(DimOptions.MAX_ROW_COUNT)) {
            maxRowCount = config.get(DimOptions.MAX_ROW_COUNT);
        } else {
            maxRowCount = config.get(DimOptions.MAX_CACHE_SIZE);
        }
        long cacheTTL = config.get(DimOptions.CACHE_TTL);
        boolean exitAfterFinish = config.get(VervericaTableOptions.OPTIONAL_EXIT_AFTER_FINISH);
        int retryTimes = config.get(OdpsOptions.RETRY_TIME);
        int sleepMillis = config.get(OdpsOptions.SLEEP_MILLIS);
        int maxPartitionCount = config.get(OdpsOptions.MAX_PARTITION_COUNT);
        // Converts seconds to milliseconds in int arithmetic; the default of 30 gives 30000.
        int discoveryIntervalInMs = config.get(OdpsOptions.SUBSCRIBE_INTERVAL_IN_SEC) * 1000;
        boolean binaryCacheEnabled = config.get(DimOptions.BINARY_CACHE_OPTION);
        boolean useNewApi = config.get(VervericaTableOptions.USE_NEW_API);
        int fetchCnt = config.get(OdpsOptions.FETCH_COUNT);
        int maxLoadRetries = config.get(OdpsOptions.MAX_RELOAD_RETRIES);
        long maxCountPerReader = config.get(OdpsOptions.MAX_COUNT_PER_READER);

        String specificPartition = config.get(OdpsOptions.PARTITION);
        String startPartition = config.get(OdpsOptions.START_PARTITION);
        // A fixed partition and a starting partition are two different read modes, so giving both
        // fails at table creation.
        if (StringUtils.isNotEmpty(specificPartition) && StringUtils.isNotEmpty(startPartition)) {
            throw new IllegalArgumentException(
                    "'partition' and 'startPartition' can not be specified "
                            + "for ODPS source at the same time.");
        }
        // A start partition needs useNewApi set to true; otherwise creation fails with the message
        // below.
        if (StringUtils.isNotEmpty(startPartition) && !useNewApi) {
            throw new IllegalArgumentException(
                    "continuous odps source can only work with new api "
                            + "(i.e., 'useNewApi' = 'true').");
        }
        String blackListStr = config.get(OdpsOptions.OPTIONAL_CACHE_RELOAD_TIME_BLACKLIST);
        // The blacklist option has no default, so an unset key passes null to the parser.
        List<Tuple2<Long, Long>> timeRangeBlacklist = DimOptions.parseTimeRangeBlacklist(blackListStr);

        // Combines the binary-cache flag, the TTL and the reload blacklist into one cache config.
        CacheConfig cacheConfig = new CacheConfig(
                CacheStrategy.all(binaryCacheEnabled, cacheTTL), timeRangeBlacklist, -1);

        // Unset compress keys fall back to ZLIB, level 1 and strategy 0 from the option defaults.
        OdpsCompressOption compressOption = new OdpsCompressOption(
                config.get(OdpsOptions.COMPRESS_ALGORITHM),
                config.get(OdpsOptions.COMPRESS_LEVEL),
                config.get(OdpsOptions.COMPRESS_STRATEGY)
        );
        // Arguments are positional, and several adjacent ones share a type (the two partition
        // strings and the int counts). Reordering them here or in the constructor would swap
        // values without a compile error.
        return new OdpsDynamicTableSource(
                mode,
                useNewApi,
                exitAfterFinish,
                tableName,
                odpsConf,
                odpsTable,
                tableSchema,
                specificPartition,
                startPartition,
                cacheConfig,
                compressOption,
                maxRowCount,
                maxCountPerReader,
                fetchCnt,
                maxPartitionCount,
                discoveryIntervalInMs,
                sleepMillis,
                retryTimes,
                maxLoadRetries,
                normalizedContext.getConfiguration());
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    /**
     * The same five required keys as the sink factory.
     */
    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        Set<ConfigOption<?>> requiredOptions = new HashSet<>();
        requiredOptions.add(OdpsOptions.END_POINT);
        requiredOptions.add(OdpsOptions.PROJECT_NAME);
        requiredOptions.add(OdpsOptions.TABLE_NAME);
        requiredOptions.add(OdpsOptions.ACCESS_ID);
        requiredOptions.add(OdpsOptions.ACCESS_KEY);
        return requiredOptions;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        // Source keys cover cache, retry, partition discovery, fetch and compression settings.
        // Sink flush and thread keys are absent, so a source table that declares them fails
        // validation.
        Set<ConfigOption<?>> optionals = new HashSet<>();
        optionals.add(OdpsOptions.TUNNEL_END_POINT);
        optionals.add(OdpsOptions.OPTIONAL_CACHE_RELOAD_TIME_BLACKLIST);
        optionals.add(DimOptions.MAX_CACHE_SIZE);
        optionals.add(DimOptions.MAX_ROW_COUNT);
        optionals.add(DimOptions.CACHE_TYPE);
        optionals.add(DimOptions.CACHE_TTL);
        optionals.add(OdpsOptions.RETRY_TIME);
        optionals.add(OdpsOptions.SLEEP_MILLIS);
        optionals.add(OdpsOptions.MAX_RELOAD_RETRIES);
        optionals.add(VervericaTableOptions.OPTIONAL_EXIT_AFTER_FINISH);
        optionals.add(OdpsOptions.PARTITION);
        optionals.add(OdpsOptions.MAX_PARTITION_COUNT);
        optionals.add(VervericaTableOptions.BLINK_ENVIRONMENT_TYPE_KEY);
        optionals.add(DimOptions.BINARY_CACHE_OPTION);
        optionals.add(OdpsOptions.SUBSCRIBE_INTERVAL_IN_SEC);
        optionals.add(OdpsOptions.START_PARTITION);
        optionals.add(VervericaTableOptions.USE_NEW_API);
        optionals.add(OdpsOptions.FETCH_COUNT);
        optionals.add(OdpsOptions.MAX_COUNT_PER_READER);
        optionals.add(OdpsOptions.COMPRESS_ALGORITHM);
        optionals.add(OdpsOptions.COMPRESS_LEVEL);
        optionals.add(OdpsOptions.COMPRESS_STRATEGY);
        return optionals;
    }
}
