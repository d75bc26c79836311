package com.alibaba.ververica.connectors.odps.source;

import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.odps.ODPSStreamSource;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.alibaba.ververica.connectors.odps.newsource.OdpsSource;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.schema.ODPSTableSchema;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.RuntimeExecutionMode;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.ExecutionOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.SourceFunctionProvider;
import org.apache.flink.table.connector.source.SourceProvider;
import org.apache.flink.table.data.RowData;

/**
 * Scan source of an ODPS table: the FLIP-27 {@link OdpsSource} with the new API, else the
 * {@link ODPSStreamSource}. It reads the given partition (every partition it matches), or all
 * partitions; with a start partition it keeps discovering partitions from there on.
 */
public class OdpsDynamicTableSource implements ScanTableSource {

	private final String mode;
	private final boolean useNewApi;
	private final boolean exitAfterFinish;
	private final String tableName;
	private final OdpsConf odpsConf;
	private final String odpsTable;
	private final TableSchema tableSchema;
	private final String specificPartition;
	private final String startPartition;
	private final CacheConfig cacheConfig;
	private final OdpsCompressOption compressOption;
	private final long maxRowCount;
	private final long maxCountPerReader;
	private final int fetchCount;
	private final int maxPartitionCount;
	private final int discoveryIntervalInMs;
	private final int sleepMillis;
	private final int retryTimes;
	private final int maxLoadRetries;
	private final ReadableConfig configuration;

	public OdpsDynamicTableSource(
			String mode,
			boolean useNewApi,
			boolean exitAfterFinish,
			String tableName,
			OdpsConf odpsConf,
			String odpsTable,
			TableSchema tableSchema,
			String specificPartition,
			String startPartition,
			CacheConfig cacheConfig,
			OdpsCompressOption compressOption,
			long maxRowCount,
			long maxCountPerReader,
			int fetchCount,
			int maxPartitionCount,
			int discoveryIntervalInMs,
			int sleepMillis,
			int retryTimes,
			int maxLoadRetries,
			ReadableConfig configuration) {
		this.mode = mode;
		this.useNewApi = useNewApi;
		this.exitAfterFinish = exitAfterFinish;
		this.tableName = tableName;
		this.odpsConf = odpsConf;
		this.odpsTable = odpsTable;
		this.tableSchema = tableSchema;
		this.specificPartition = specificPartition;
		this.startPartition = startPartition;
		this.cacheConfig = cacheConfig;
		this.compressOption = compressOption;
		this.maxRowCount = maxRowCount;
		this.maxCountPerReader = maxCountPerReader;
		this.fetchCount = fetchCount;
		this.maxPartitionCount = maxPartitionCount;
		this.discoveryIntervalInMs = discoveryIntervalInMs;
		this.sleepMillis = sleepMillis;
		this.retryTimes = retryTimes;
		this.maxLoadRetries = maxLoadRetries;
		this.configuration = configuration;
	}

	@Override
	public ChangelogMode getChangelogMode() {
		return ChangelogMode.insertOnly();
	}

	@Override
	public ScanRuntimeProvider getScanRuntimeProvider(ScanContext context) {
		TypeInformation<RowData> producedType = context.createTypeInformation(tableSchema.toPhysicalRowDataType());
		ODPSTableSchema odpsSchema = OdpsUtils.getOdpsTableSchema(odpsConf, odpsTable);
		ODPSColumn[] selectedColumns = OdpsUtils.validateAndGetProjectCols(odpsSchema, tableSchema);

		List<String> partitions = Collections.emptyList();
		if (odpsSchema.isPartitioned() && StringUtils.isEmpty(startPartition)) {
			partitions = OdpsMetadataProvider.getAllPartitions(
					odpsConf,
					odpsTable,
					StringUtils.isEmpty(specificPartition)
							? Collections.emptyList() : Collections.singletonList(specificPartition),
					false,
					true);
			if (partitions.size() > maxPartitionCount) {
				throw new IllegalArgumentException(String.format(
						"%d partitions of ODPS table %s are to be read, more than the limit %d ('%s').",
						partitions.size(), odpsTable, maxPartitionCount, OdpsOptions.MAX_PARTITION_COUNT.key()));
			}
		}

		if (useNewApi) {
			boolean batchMode = "batch".equalsIgnoreCase(mode)
					|| (mode == null && configuration.get(ExecutionOptions.RUNTIME_MODE) == RuntimeExecutionMode.BATCH);
			return SourceProvider.of(new OdpsSource(
					odpsConf,
					odpsSchema.isPartitioned(),
					odpsTable,
					startPartition,
					partitions,
					selectedColumns,
					compressOption,
					producedType,
					fetchCount,
					discoveryIntervalInMs,
					retryTimes,
					sleepMillis,
					batchMode));
		}
		ODPSStreamSource source = new ODPSStreamSource(
				odpsConf, odpsTable, selectedColumns, partitions, compressOption, producedType, sleepMillis, retryTimes);
		source.setExitAfterFinish(exitAfterFinish);
		return SourceFunctionProvider.of(source, exitAfterFinish);
	}

	@Override
	public DynamicTableSource copy() {
		return new OdpsDynamicTableSource(mode, useNewApi, exitAfterFinish, tableName, odpsConf, odpsTable,
				tableSchema, specificPartition, startPartition, cacheConfig, compressOption, maxRowCount,
				maxCountPerReader, fetchCount, maxPartitionCount, discoveryIntervalInMs, sleepMillis, retryTimes,
				maxLoadRetries, configuration);
	}

	@Override
	public String asSummaryString() {
		return "ODPS Source - table: " + odpsTable;
	}
}
