/*
 * Writes rows to one fixed partition, or to a non-partitioned table, through an ODPS streaming
 * tunnel session. The constructor only checks that a partition is supplied when the table is
 * partitioned. open() resolves the optional z-order columns, starts a pool of flush threads and
 * wraps a stream upload session in a StreamRecordWriter. Records are taken from and written back
 * to that writer, which batches them and flushes in the background. flush forwards the blocking
 * flag, and close forces a blocking flush before shutting the pool down.
 */
package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.runtime.util.ExecutorThreadFactory;
import org.apache.flink.types.Row;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static partition writer which uses ODPS streaming tunnel to write records.
 */
public class StaticStreamTunnelWriter extends OdpsWriter {
	private static final Logger LOG = LoggerFactory.getLogger(StaticStreamTunnelWriter.class);

	private final FlushOption flushOption;
	private final String partition;
	private final boolean isPartitioned;
	private final String zorderStrs;
	private final int slotNum;
	private final int numFlushThreads;

	private transient List<Column> zorderColumns;
	private transient StreamRecordWriter recordWriter;
	private transient ExecutorService flushService;

	public StaticStreamTunnelWriter(
			String partition,
			String zorderStrs,
			FlushOption flushOption,
			OdpsConf odpsConf,
			String table,
			OdpsCompressOption compressOption,
			int slotNum,
			int numFlushThreads) {
		super(flushOption, odpsConf, table, compressOption);
		this.partition = partition;
		this.flushOption = flushOption;
		this.zorderStrs = zorderStrs;
		this.slotNum = slotNum;
		this.numFlushThreads = numFlushThreads;

		Odps odps = OdpsUtils.initOdps(odpsConf);
		String project = odpsConf.getProject();
		Table tableClient = odps.tables().get(project, table);

		try {
			isPartitioned = tableClient.isPartitioned();
		} catch (Throwable e) {
			LOG.error("Fail to check whether table {}.{} is partitioned table.", project, table, e);
			throw new RuntimeException(e);
		}

		// Passes for a non-partitioned table whatever the partition is; for a partitioned table a
		// null partition fails here.
		Preconditions.checkArgument(!isPartitioned || partition != null, "Partition cannot be null for partition table!");
	}

	@Override
	public void open() {
		super.open();
		this.zorderColumns =
				StringUtils.isEmpty(zorderStrs) ? null : OdpsUtils.getColumnsByName(odpsConf, table, zorderStrs.split(","));
		this.flushService =
				Executors.newFixedThreadPool(
						numFlushThreads,
						new ExecutorThreadFactory(Thread.currentThread().getName() + "-odps-writer-flush"));
		// The empty partition key only appears in the flush log lines written by
		// StreamRecordWriter.
		this.recordWriter = new StreamRecordWriter(createStreamUploadSession(), flushOption,
				compressOption.createCompressOption(), "", flushService);
		LOG.info("DynamicStreamTunnelWriter opened...");
	}

	private TableTunnel.StreamUploadSession createStreamUploadSession() {
		try {
			if (isPartitioned) {
				// Partition spec, slot count and z-order columns are passed only for partitioned
				// tables; the non-partitioned branch passes just project and table.
				return tableTunnel.createStreamUploadSession(
						odpsConf.getProject(), table, new PartitionSpec(partition), slotNum, true, zorderColumns);
			} else {
				return tableTunnel.createStreamUploadSession(odpsConf.getProject(), table);
			}
		} catch (TunnelException e) {
			throw new RuntimeException("Fail to create uploadSession! ", e);
		}
	}

	@Override
	public Record getRecord(String partitionKey) {
		return recordWriter.getReusedRecord();
	}

	@Override
	public void write(String partitionKey, Record record) throws Exception {
		recordWriter.write(record);
	}

	@Override
	public String getPartitionKey(Row row) {
		return partition;
	}

	@Override
	public synchronized void flush(boolean blocking) throws IOException {
		try {
			// A non-blocking flush returns once the batch is handed to the pool, and an error from
			// an earlier background flush surfaces here and is rethrown unchecked.
			recordWriter.flush(blocking);
		} catch (Exception e) {
			LOG.error(String.format("Failed to flush records to %s.%s.", table, partition), e);
			throw new RuntimeException(String.format("Failed to flush records to %s.%s.", table, partition), e);
		}
	}

	@Override
	public void close() {
		try {
			// Blocking, so every buffered record is sent before the pool is shut down.
			flush(true);
		} catch (IOException e) {
			throw new RuntimeException(String.format("Failed to flush records to %s.%s.", table, partition), e);
		} finally {
			if (flushService != null) {
				// Runs in finally so the pool stops even when the flush fails; shutdown lets
				// queued tasks finish but accepts no new ones and does not wait.
				flushService.shutdown();
			}

			super.close();
		}
	}
}
