/*
 * Builds the ODPS table sink for Flink's dynamic table API under the identifier odps. The context
 * is normalized first. Flink's factory helper then checks the given options against the required
 * and optional sets declared below. The sink is created from the catalog schema, its physical row
 * type and the raw options, so any key the sink reads must also appear in one of these sets or
 * validation rejects the table.
 */
package com.alibaba.ververica.connectors.odps;

import com.alibaba.ververica.connectors.common.util.ContextUtil;
import com.alibaba.ververica.connectors.odps.sink.OdpsDynamicTableSink;

import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.types.DataType;

/** Odps dynamic table sink factory. */
public class OdpsDynamicTableSinkFactory implements DynamicTableSinkFactory {

    public static final String IDENTIFIER = "odps";

    @Override
    public DynamicTableSink createDynamicTableSink(Context context) {
        // The helper and the schema lookup below both use the normalized context, so options and
        // schema come from the same view of the table.
        Context normalizedContext = ContextUtil.normalizeContext(this, context);
        final FactoryUtil.TableFactoryHelper helper =
                FactoryUtil.createTableFactoryHelper(this, normalizedContext);
        final ReadableConfig config = helper.getOptions();
        // Throws a validation error when a required key is missing or when a key outside both
        // option sets is given.
        helper.validate();

        TableSchema tableSchema = normalizedContext.getCatalogTable().getSchema();
        // Keeps only physical columns, so computed columns are not part of the row type handed to
        // the sink.
        DataType rowType = tableSchema.toPhysicalRowDataType();

        return new OdpsDynamicTableSink(tableSchema, rowType, config);
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // Connection and table settings without defaults; the source factory and the legacy
        // validator require the same five keys.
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
        // Partition and the three compress keys are shared with the source factory, while the
        // flush, batch, z-order, slot and thread keys are accepted only here.
        Set<ConfigOption<?>> optionals = new HashSet<>();
        optionals.add(OdpsOptions.PARTITION);
        optionals.add(OdpsOptions.TUNNEL_END_POINT);
        optionals.add(OdpsOptions.FLUSH_INTERVAL_MS_CONF);
        optionals.add(OdpsOptions.DYNAMIC_PART_LIMIT);
        optionals.add(OdpsOptions.USE_STREAMING_TUNNEL);
        optionals.add(OdpsOptions.FLUSH_RETRY_COUNT);
        optionals.add(OdpsOptions.FLUSH_RETRY_INTERVAL);
        optionals.add(OdpsOptions.BATCH_SIZE);
        optionals.add(OdpsOptions.ZORDER_COLUMNS);
        optionals.add(OdpsOptions.SLOT_NUM);
        optionals.add(OdpsOptions.COMPRESS_ALGORITHM);
        optionals.add(OdpsOptions.COMPRESS_LEVEL);
        optionals.add(OdpsOptions.COMPRESS_STRATEGY);
        optionals.add(OdpsOptions.NUM_FLUSH_THREADS);
        optionals.add(OdpsOptions.MAX_NUM_FLUSH_THREADS);

        return optionals;
    }
}
