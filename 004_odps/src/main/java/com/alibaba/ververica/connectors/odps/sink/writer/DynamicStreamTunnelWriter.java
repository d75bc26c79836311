/*
 * Writes records to dynamic partitions through ODPS stream upload sessions, keeping one
 * StreamRecordWriter for each partition key from its first use until close. getRecord and write
 * both resolve the key through getRecordWriter, so asking for a record already opens the
 * partition's session. Partition keys are built from the row's partition columns as
 * "col=value,...", with the columns in field order. flush hands every writer the same thread pool
 * and the blocking flag, and close does a blocking flush before shutting down. No commit step
 * exists.
 */
package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel.StreamUploadSession;
import com.aliyun.odps.tunnel.TunnelException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.runtime.util.ExecutorThreadFactory;
import org.apache.flink.types.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for dynamic-partitioned writing with StreamTunnel.
 */
public class DynamicStreamTunnelWriter extends OdpsWriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicStreamTunnelWriter.class);

	private final String[] fieldNames;

	private final int dynamicPartitionLimit;

	private final FlushOption flushOption;

	private final List<Integer> dynamicCols;

	/**
	 * Comma-separated column names, resolved at open into zorderColumns; an empty value leaves
	 * zorderColumns null.
	 */
	private final String zorderStrs;

	/**
	 * Passed to every stream session as its slot count.
	 */
	private final int slotNum;

	private final int numFlushThreads;

	private transient List<Column> zorderColumns;

	/**
	 * Never cleared, so writers build up until close, bounded by dynamicPartitionLimit.
	 */
	private transient Map<String, StreamRecordWriter> writerMap;

	private transient ExecutorService flushService;

	public DynamicStreamTunnelWriter(String[] fieldNames,
									 int dynamicPartitionLimit,
									 FlushOption flushOption,
									 OdpsConf odpsConf,
									 String table,
									 OdpsCompressOption compressOption,
									 String partition,
									 String zorderStrs,
									 int slotNum,
									 int numFlushThreads) {
		super(flushOption, odpsConf, table, compressOption);
		this.flushOption = flushOption;
		this.fieldNames = fieldNames;
		this.zorderStrs = zorderStrs;
		this.slotNum = slotNum;
		this.numFlushThreads = numFlushThreads;
		dynamicCols = new ArrayList<>();
		String[] partNames = partition.split(",");
		for (int i = 0; i < fieldNames.length; i++) {
			for (String partName : partNames) {
				if (partName.trim().equalsIgnoreCase(fieldNames[i])) {
					this.dynamicCols.add(i);
				}
			}
		}
		this.dynamicPartitionLimit = dynamicPartitionLimit;
	}

	@Override
	public void open() {
		super.open();
		this.writerMap = new HashMap<>();
		zorderColumns =
			StringUtils.isEmpty(zorderStrs) ? null : OdpsUtils.getColumnsByName(odpsConf, table, zorderStrs.split(","));
		// Always created here, whatever the thread count; newFixedThreadPool throws
		// IllegalArgumentException if numFlushThreads is zero or less.
		flushService = Executors.newFixedThreadPool(
			numFlushThreads,
			new ExecutorThreadFactory(Thread.currentThread().getName() + "-odps-writer-flush"));
		LOGGER.info("DynamicStreamTunnelWriter opened...");
	}

	@Override
	public Record getRecord(String partitionKey) {
		StreamRecordWriter writer = getRecordWriter(partitionKey);
		return writer.getReusedRecord();
	}

	private StreamRecordWriter getRecordWriter(String partitionKey) {
		// The key is used as given, with no replacement for empty keys.
		StreamRecordWriter writer = writerMap.get(partitionKey);
		if (writer == null) {
			if (writerMap.size() >= dynamicPartitionLimit) {
				throw new RuntimeException(
					"Too many dynamic partitions: " + writerMap.size() +
						", which exceeds the size limit: " + dynamicPartitionLimit);
			}
			StreamUploadSession uploadSession;
			try {
				// The session's PartitionSpec is parsed from the key, and zorderColumns is null
				// when no z-order columns were set.
				uploadSession = tableTunnel.createStreamUploadSession(
					odpsConf.getProject(),
					table,
					new PartitionSpec(partitionKey),
					slotNum,
					true,
					zorderColumns);
			} catch (TunnelException e) {
				throw new RuntimeException(String.format("Failed to create upload session for %s.%s.", table, partitionKey), e);
			}
			// Every writer shares the same flush pool.
			writer = new StreamRecordWriter(uploadSession, flushOption, compressOption.createCompressOption(), partitionKey, flushService);
			writerMap.put(partitionKey, writer);
		}
		return writer;
	}

	@Override
	public void write(String partitionKey, Record record) throws Exception {
		StreamRecordWriter writer = getRecordWriter(partitionKey);
		writer.write(record);
	}

	@Override
	public String getPartitionKey(Row row) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dynamicCols.size(); i++) {
			sb.append(fieldNames[dynamicCols.get(i)]);
			sb.append("=");
			sb.append(row.getField(dynamicCols.get(i)));
			if (i < dynamicCols.size() - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	@Override
	public synchronized void flush(boolean blocking) throws IOException {
		// Flushing stops at the first failing partition; the cause is logged here and the thrown
		// exception carries only the message.
		for (Entry<String, StreamRecordWriter> entry : writerMap.entrySet()) {
			String partitionKey = entry.getKey();
			StreamRecordWriter writer = entry.getValue();
			try {
				writer.flush(blocking);
			} catch (Exception e) {
				LOGGER.error(String.format("Failed to flush records to %s.%s.", table, partitionKey), e);
				throw new RuntimeException(String.format("Failed to flush records to %s.%s.", table, partitionKey));
			}
		}
	}

	@Override
	public void close() {
		try {
			// The finally block shuts down the pool and the base flusher even when the flush
			// fails.
			flush(true);
		} catch (IOException e) {
			throw new RuntimeException("Failed to flush records.", e);
		} finally {
			if (flushService != null) {
				flushService.shutdown();
			}
			super.close();
		}
	}
}
