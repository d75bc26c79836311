/*
 * Builds Flink runtime sources over an ODPS table from the options given to the constructor. For a
 * scan, it fetches the ODPS schema, gets the ODPS columns for the Flink schema, works out the
 * partition list, and passes all of these to OdpsSource or ODPSStreamSource. For a lookup, it
 * builds OdpsLookupFunction, which loads the rows when opened and again in eval when they are
 * stale, grouping them by the lookup key columns. Both paths share partitions(), which enforces
 * maxPartitionCount.
 */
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
import com.alibaba.ververica.connectors.odps.util.ODPSRecordConverter;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.io.TunnelRecordReader;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.RuntimeExecutionMode;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.ExecutionOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.SourceFunctionProvider;
import org.apache.flink.table.connector.source.SourceProvider;
import org.apache.flink.table.connector.source.TableFunctionProvider;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.functions.TableFunction;

/**
 * Scan source of an ODPS table: the FLIP-27 {@link OdpsSource} with the new API, else the
 * {@link ODPSStreamSource}. It reads the given partition (every partition it matches), or all
 * partitions; with a start partition it keeps discovering partitions from there on. As a lookup
 * table it keeps all rows of those partitions in memory, loaded again once the cache TTL has passed
 * (except at the blacklisted times of day).
 */
public class OdpsDynamicTableSource implements ScanTableSource, LookupTableSource {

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

		// The fixed partition list is computed only when no start partition is set; otherwise an
		// empty list is passed.
		List<String> partitions = StringUtils.isEmpty(startPartition) ? partitions(odpsSchema) : Collections.emptyList();

		if (useNewApi) {
			// A mode of "batch", in any case, selects batch. A null mode falls back to the runtime
			// mode in the configuration. Any other mode value gives streaming.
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
		// exitAfterFinish is set on the source and also passed to the provider as its boundedness
		// flag.
		source.setExitAfterFinish(exitAfterFinish);
		return SourceFunctionProvider.of(source, exitAfterFinish);
	}

	/** The partitions to read: those the given partition matches, or all; none for an unpartitioned table. */
	private List<String> partitions(ODPSTableSchema odpsSchema) {
		// An unpartitioned table gets an empty list, whatever specificPartition holds.
		if (!odpsSchema.isPartitioned()) {
			return Collections.emptyList();
		}
		List<String> partitions = OdpsMetadataProvider.getAllPartitions(
				odpsConf,
				odpsTable,
				StringUtils.isEmpty(specificPartition)
						? Collections.emptyList() : Collections.singletonList(specificPartition),
				false,
				true);
		// The limit applies to the matched count; for example, 50 partitions with
		// maxPartitionCount 30 fail here, before any source is built.
		if (partitions.size() > maxPartitionCount) {
			throw new IllegalArgumentException(String.format(
					"%d partitions of ODPS table %s are to be read, more than the limit %d ('%s').",
					partitions.size(), odpsTable, maxPartitionCount, OdpsOptions.MAX_PARTITION_COUNT.key()));
		}
		return partitions;
	}

	@Override
	public LookupRuntimeProvider getLookupRuntimeProvider(LookupContext context) {
		ODPSTableSchema odpsSchema = OdpsUtils.getOdpsTableSchema(odpsConf, odpsTable);
		// Only the first index of each key path is used, so each key maps to a top-level field of
		// the row.
		int[] keyFields = new int[context.getKeys().length];
		for (int i = 0; i < keyFields.length; i++) {
			keyFields[i] = context.getKeys()[i][0];
		}
		return TableFunctionProvider.of(new OdpsLookupFunction(
				odpsConf,
				odpsTable,
				OdpsUtils.validateAndGetProjectCols(odpsSchema, tableSchema),
				odpsSchema.isPartitioned() ? partitions(odpsSchema) : Collections.singletonList(""),
				keyFields,
				cacheConfig,
				compressOption,
				maxRowCount,
				maxCountPerReader,
				maxLoadRetries,
				sleepMillis));
	}

	@Override
	public DynamicTableSource copy() {
		// Passes the same field values, so the copy shares the same configuration objects.
		return new OdpsDynamicTableSource(mode, useNewApi, exitAfterFinish, tableName, odpsConf, odpsTable,
				tableSchema, specificPartition, startPartition, cacheConfig, compressOption, maxRowCount,
				maxCountPerReader, fetchCount, maxPartitionCount, discoveryIntervalInMs, sleepMillis, retryTimes,
				maxLoadRetries, configuration);
	}

	@Override
	public String asSummaryString() {
		return "ODPS Source - table: " + odpsTable;
	}

	/** Lookup function over all rows of the partitions, kept in memory by key. */
	public static class OdpsLookupFunction extends TableFunction<RowData> {

		private static final long serialVersionUID = 1L;

		private final OdpsConf odpsConf;
		private final String odpsTable;
		private final ODPSColumn[] columns;
		private final List<String> partitions;
		private final int[] keyFields;
		private final CacheConfig cacheConfig;
		private final OdpsCompressOption compressOption;
		private final long maxRowCount;
		private final long maxCountPerReader;
		private final int maxLoadRetries;
		private final long sleepMillis;

		/**
		 * Maps each key row to all rows with that key and is replaced as a whole by each
		 * successful load; loadedAt is the wall-clock time in milliseconds of that load.
		 */
		private transient Map<RowData, List<RowData>> cache;
		private transient long loadedAt;

		public OdpsLookupFunction(
				OdpsConf odpsConf,
				String odpsTable,
				ODPSColumn[] columns,
				List<String> partitions,
				int[] keyFields,
				CacheConfig cacheConfig,
				OdpsCompressOption compressOption,
				long maxRowCount,
				long maxCountPerReader,
				int maxLoadRetries,
				long sleepMillis) {
			this.odpsConf = odpsConf;
			this.odpsTable = odpsTable;
			this.columns = columns;
			this.partitions = partitions;
			this.keyFields = keyFields;
			this.cacheConfig = cacheConfig;
			this.compressOption = compressOption;
			this.maxRowCount = maxRowCount;
			this.maxCountPerReader = maxCountPerReader;
			this.maxLoadRetries = maxLoadRetries;
			this.sleepMillis = sleepMillis;
		}

		@Override
		public void open(FunctionContext context) throws Exception {
			// The first load happens in open, so a load that still fails after all retries fails
			// the open.
			load();
		}

		public void eval(Object... keys) throws Exception {
			// Reloads once more than the TTL has passed since the last load, but not inside a
			// blacklisted time range, where the stale cache keeps serving. For example, with a TTL
			// of 60000 ms, a lookup 61 s after the load reloads first.
			if (System.currentTimeMillis() - loadedAt > cacheConfig.getCacheStrategy().getTtlMs() && !blacklisted()) {
				load();
			}
			// The key is built from the eval arguments in order, so they must follow keyFields'
			// order and the stored field types for the GenericRowData to be equal; a miss emits
			// nothing.
			for (RowData row : cache.getOrDefault(GenericRowData.of(keys), Collections.emptyList())) {
				collect(row);
			}
		}

		private boolean blacklisted() {
			// Milliseconds since local midnight, for example 34200000 at 9:30, compared
			// inclusively with each range's f0 and f1.
			long now = LocalTime.now().toNanoOfDay() / 1_000_000L;
			return cacheConfig.getTimeRangeBlacklist().stream().anyMatch(r -> now >= r.f0 && now <= r.f1);
		}

		/** Reads every row again, retrying up to maxLoadRetries times. */
		private void load() throws Exception {
			// attempt counts the failures so far: with maxLoadRetries 2 there are up to three
			// reads with sleepMillis between them, and the third failure is rethrown. A failed
			// read leaves the old cache and loadedAt untouched, so the next eval tries again.
			for (int attempt = 0; ; attempt++) {
				try {
					cache = readAll();
					loadedAt = System.currentTimeMillis();
					return;
				} catch (Exception e) {
					if (attempt >= maxLoadRetries) {
						throw e;
					}
					Thread.sleep(sleepMillis);
				}
			}
		}

		/** Each reader reads at most maxCountPerReader records; more than maxRowCount rows is an error. */
		private Map<RowData, List<RowData>> readAll() throws Exception {
			TableTunnel tunnel = OdpsUtils.createTableTunnel(odpsConf);
			// Only non-partition columns are downloaded; the partition spec is passed to the
			// converter together with each record.
			List<com.aliyun.odps.Column> download = new ArrayList<>();
			for (ODPSColumn column : columns) {
				if (!column.isPartition()) {
					download.add(OdpsUtils.getPhysicalColumn(column));
				}
			}
			Map<RowData, List<RowData>> rows = new HashMap<>();
			long count = 0;
			for (String partition : partitions) {
				TableTunnel.DownloadSession session = OdpsMetadataProvider.createDownloadSession(
						tunnel, odpsConf.getProject(), odpsTable, partition);
				PartitionSpec spec = partition.isEmpty() ? null : new PartitionSpec(partition);
				// The limit is checked on the running total before any record of the partition is
				// read; for example, with a limit of 1000, partitions of 600 and 500 records fail
				// at the second one.
				count += session.getRecordCount();
				if (count > maxRowCount) {
					throw new IllegalStateException(String.format(
							"ODPS table %s has more than %d rows to cache for lookups.", odpsTable, maxRowCount));
				}
				// Splits a partition into ranges of at most maxCountPerReader records; for
				// example, 2500 records at 1000 per reader gives readers at 0, 1000 and 2000
				// reading 1000, 1000 and 500.
				for (long start = 0; start < session.getRecordCount(); start += maxCountPerReader) {
					long n = Math.min(maxCountPerReader, session.getRecordCount() - start);
					try (TunnelRecordReader reader = session.openRecordReader(
							start, n, compressOption.createCompressOption(), download)) {
						for (Record record = reader.read(); record != null; record = reader.read()) {
							RowData row = ODPSRecordConverter.toInternal(
									record, spec, columns, new GenericRowData(columns.length)).f0;
							// Key fields are copied out of the converted row by index, in
							// keyFields order, to match the key that eval builds.
							GenericRowData key = new GenericRowData(keyFields.length);
							for (int i = 0; i < keyFields.length; i++) {
								key.setField(i, ((GenericRowData) row).getField(keyFields[i]));
							}
							rows.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
						}
					}
				}
			}
			return rows;
		}
	}
}
