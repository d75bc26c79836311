/*
 * Adapts a Flink table sink to an ODPS writer. The constructor reads connection, table, partition,
 * flush, compression and threading options, loads the ODPS table schema, checks the Flink schema
 * against it and builds the writer. open() then opens that writer and registers metrics. Each
 * INSERT or UPDATE_AFTER row is converted to a Row, given a partition key, mapped onto a record
 * for that partition and buffered in the writer. sync() forces a flush, close() closes the writer,
 * and the retry timeout is taken from the writer.
 */
package com.alibaba.ververica.connectors.odps.sink;

import com.alibaba.ververica.connectors.common.MetricUtils;
import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;
import com.alibaba.ververica.connectors.common.sink.HasRetryTimeout;
import com.alibaba.ververica.connectors.common.sink.Syncable;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.alibaba.ververica.connectors.odps.schema.ODPSTableSchema;
import com.alibaba.ververica.connectors.odps.sink.writer.FlushOption;
import com.alibaba.ververica.connectors.odps.sink.writer.OdpsWriter;
import com.alibaba.ververica.connectors.odps.util.ODPSRecordConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.data.Record;

import java.io.IOException;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.metrics.Meter;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.data.RowData;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class serve as an adapter for table api and data stream api.
 */
public class OdpsDynamicOutputFormat extends RichOutputFormat<RowData>
		implements Syncable, HasRetryTimeout {
	private static final Logger LOGGER = LoggerFactory.getLogger(OdpsDynamicOutputFormat.class);

	/**
	 * The Flink schema's field order, used both to build the writer and to map Row positions onto
	 * record columns.
	 */
	private final String[] fieldNames;
	private final OdpsWriter odpsWriter;
	private final ODPSTableSchema odpsTableSchema;
	private final DynamicTableSink.DataStructureConverter converter;

	// metrics
	private Meter outTps;
	private Meter outBps;
	private SimpleGauge latencyGauge;

	public OdpsDynamicOutputFormat(
		final TableSchema tableSchema,
		final DynamicTableSink.DataStructureConverter converter,
		final ReadableConfig prop) {
		String endPoint = prop.get(OdpsOptions.END_POINT);
		String tunnelEndPoint = prop.get(OdpsOptions.TUNNEL_END_POINT);
		String tableName = prop.get(OdpsOptions.TABLE_NAME);
		String accessID = prop.get(OdpsOptions.ACCESS_ID);
		String accessKey = prop.get(OdpsOptions.ACCESS_KEY);
		String project = prop.get(OdpsOptions.PROJECT_NAME);
		int dynamicPartitionLimit = prop.get(OdpsOptions.DYNAMIC_PART_LIMIT);

		OdpsConf odpsConf = new OdpsConf(accessID, accessKey, endPoint, project, tunnelEndPoint);

		String partition = prop.get(OdpsOptions.PARTITION);

		// Batch size, flush interval, flush retry count and retry interval, in that order, decide
		// when buffered records are flushed and how failed flushes are retried.
		FlushOption flushOption = new FlushOption(prop.get(OdpsOptions.BATCH_SIZE),
				prop.get(OdpsOptions.FLUSH_INTERVAL_MS_CONF),
				prop.get(OdpsOptions.FLUSH_RETRY_COUNT),
				prop.get(OdpsOptions.FLUSH_RETRY_INTERVAL));

		String zorderStrs = prop.get(OdpsOptions.ZORDER_COLUMNS);

		boolean useStreamTunnel = prop.get(OdpsOptions.USE_STREAMING_TUNNEL);

		int slotNum = prop.get(OdpsOptions.SLOT_NUM);

		OdpsCompressOption compressOption = new OdpsCompressOption(
			prop.get(OdpsOptions.COMPRESS_ALGORITHM),
			prop.get(OdpsOptions.COMPRESS_LEVEL),
			prop.get(OdpsOptions.COMPRESS_STRATEGY)
		);

		int numFlushThreads = prop.get(OdpsOptions.NUM_FLUSH_THREADS);
		int maxNumFlushThreads = prop.get(OdpsOptions.MAX_NUM_FLUSH_THREADS);
		// Construction fails if the flush thread count exceeds the configured cap. For example, 8
		// threads against a cap of 4 throws IllegalArgumentException, and the message names both
		// option keys.
		Preconditions.checkArgument(numFlushThreads <= maxNumFlushThreads,
			OdpsOptions.NUM_FLUSH_THREADS.key() + "(" + numFlushThreads + ") is larger than " +
					OdpsOptions.MAX_NUM_FLUSH_THREADS.key() + "(" + maxNumFlushThreads + "). " +
					"If you're sure that you need more threads for flushing, please adjust " + OdpsOptions.MAX_NUM_FLUSH_THREADS.key());

		// The ODPS schema is loaded once here and reused by every conversion in writeRecord.
		odpsTableSchema = OdpsUtils.getOdpsTableSchema(odpsConf, tableName);
		OdpsUtils.validateAndGetProjectCols(odpsTableSchema, tableSchema);
		fieldNames = tableSchema.getFieldNames();
		odpsWriter = OdpsWriterFactory.createODPSWriter(fieldNames, dynamicPartitionLimit, flushOption, odpsConf, tableName, compressOption,
				partition, zorderStrs, useStreamTunnel, slotNum, numFlushThreads);
		this.converter = converter;
	}

	/**
	 * Left empty because every setting comes from the constructor's ReadableConfig.
	 */
	@Override
	public void configure(Configuration configuration) {

	}

	@Override
	public void open(int taskNumber, int numTasks) throws IOException {
		LOGGER.info("Open odps outputFormat:{} / {}.", taskNumber, numTasks);
		// Any failure from opening the writer, Errors included, is logged and rethrown as
		// IOException.
		try {
			odpsWriter.open();
		} catch (Throwable e) {
			LOGGER.warn("Fail to create odps writer! ", e);
			throw new IOException("Fail to create odps writer! ", e);
		}

		// register metrics
		RuntimeContext context = getRuntimeContext();
		// If no context is returned, the metric fields stay null, and writeRecord checks each one
		// before using it.
		if (context != null) {
			this.outTps = MetricUtils.registerNumRecordsOutRate(getRuntimeContext());
			this.outBps = MetricUtils.registerNumBytesOutRate(getRuntimeContext(), "odps");
			this.latencyGauge = MetricUtils.registerCurrentSendTime(getRuntimeContext());
		}
	}

	@Override
	public void writeRecord(RowData rowData) throws IOException {
		// A failure recorded by an earlier flush is raised here, before the next row is accepted.
		if (odpsWriter.flushError()) {
			throw new RuntimeException(odpsWriter.getFlushException());
		}
		// Only INSERT and UPDATE_AFTER rows are written. DELETE and UPDATE_BEFORE rows return
		// without any effect.
		if (rowData.getRowKind() != RowKind.INSERT && rowData.getRowKind() != RowKind.UPDATE_AFTER) {
			return;
		}

		// Conversion, record lookup and buffering for one row run under the writer's monitor, so
		// they don't interleave with other code that synchronizes on the same writer.
		synchronized (odpsWriter) {
			// The latency gauge reports the milliseconds from here until the record is buffered.
			long start = System.currentTimeMillis();
			// column value -> row
			Row row = (Row) converter.toExternal(rowData);
			try {
				// get partition key for this row
				String partitionKey = odpsWriter.getPartitionKey(row);
				// get or create record for the given partition
				Record newEmptyRecord = odpsWriter.getRecord(partitionKey);
				// row -> record
				Record record = ODPSRecordConverter.toExternal(row, newEmptyRecord, fieldNames, odpsTableSchema);
				// put into buffer
				odpsWriter.write(partitionKey, record);

				// write out metrics
				if (this.outTps != null) {
					this.outTps.markEvent();
				}
				if (this.outBps != null) {
					// The byte rate uses an estimated size of the filled record.
					this.outBps.markEvent(OdpsUtils.estimateRowSize(record));
				}
				if (this.latencyGauge != null) {
					this.latencyGauge.report(System.currentTimeMillis() - start);
				}
			} catch (Throwable e) {
				LOGGER.error("Fail to write record into odps tunnel! Record is " + row, e);
				throw new IOException("Fail to write record into odps tunnel! Record is " + row, e);
			}
		}
	}

	@Override
	public void close() throws IOException {
		odpsWriter.close();
	}

	@Override
	public long getRetryTimeout() {
		return odpsWriter.getRetryTimeout();
	}

	@Override
	public void sync() throws IOException {
		// Called through Syncable to push buffered records out through the writer's flush.
		odpsWriter.flush(true);
	}
}
