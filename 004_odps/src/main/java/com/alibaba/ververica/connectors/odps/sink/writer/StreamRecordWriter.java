/*
 * Buffers records in a stream tunnel record pack and sends them on a background executor. Two
 * packs are used so that new records can be appended while the previous batch is flushing. write
 * fills the active pack and starts a non-blocking flush once the pack grows past the batch size.
 * flush waits for any earlier flush, swaps the packs and submits the full one, so at most one
 * flush task is in flight at a time.
 */
package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.common.util.RetryUtils;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.io.CompressOption;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.flink.table.api.TableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Record writer which uses stream-tunnel to write and flush Odps records.
 */
public class StreamRecordWriter {
	private static final Logger LOG = LoggerFactory.getLogger(StreamRecordWriter.class);

	private final TableTunnel.StreamUploadSession uploadSession;
	private final FlushOption flushOption;
	private final String partitionKey;
	private final ExecutorService flushService;

	private TableTunnel.StreamRecordPack pack;
	private TableTunnel.StreamRecordPack flushPack;
	private Future<?> flushFuture;
	private Record reusedRecord;

	public StreamRecordWriter(
			TableTunnel.StreamUploadSession uploadSession,
			FlushOption flushOption,
			CompressOption compressOption,
			String partitionKey,
			ExecutorService flushService) {
		this.flushOption = flushOption;
		this.uploadSession = uploadSession;
		this.partitionKey = partitionKey;
		this.flushService = flushService;
		try {
			this.pack = uploadSession.newRecordPack(compressOption);
			this.flushPack = uploadSession.newRecordPack(compressOption);
		} catch (Exception e) {
			throw new TableException("Failed to create StreamRecordPack.", e);
		}
	}

	public void write(Record record) throws Exception {
		pack.append(record);
		// The comparison is strictly greater: with a 4 MB limit, a pack at exactly 4 MB keeps
		// buffering, and the next append that pushes it over starts the flush.
		if (pack.getDataSize() > flushOption.getMaxBatchSize()) {
			flush(false);
		}
	}

	public Record getReusedRecord() {
		if (reusedRecord == null) {
			reusedRecord = uploadSession.newRecord();
		}
		return reusedRecord;
	}

	public void flush(boolean blocking) throws Exception {
		// Waiting first keeps only one flush in flight and ensures that the pack swapped back in
		// below has finished flushing.
		waitUntilFlushFinish();

		// With nothing to send no task is submitted; any earlier flush has already been awaited.
		if (pack.getRecordCount() == 0) {
			return;
		}

		// Swaps two records pack to accelerate flushing
		TableTunnel.StreamRecordPack swap = flushPack;
		flushPack = pack;
		pack = swap;

		// The task works on flushPack while write keeps appending to the pack that was swapped in.
		flushFuture = flushService.submit(this::flushImpl);

		if (blocking) {
			waitUntilFlushFinish();
		}
	}

	private void flushImpl() {
		try {
			// Retries the pack flush using the configured retry count and interval.
			RetryUtils.executeWithRetry(
					() -> {
						long startMs = System.currentTimeMillis();
						TableTunnel.FlushResult result = flushPack.flush(new TableTunnel.FlushOption());
						LOG.info("Flush result: partition key: {} trace ID: {}, Size: {} kb, Record count: {}, time cost: {}ms.",
								partitionKey, result.getTraceId(),
								result.getFlushSize() / 1024.0, result.getRecordCount(),
								System.currentTimeMillis() - startMs);
						return null;
					},
					(int) flushOption.getFlushRetryCount(),
					flushOption.getFlushRetryInterval(),
					false);
		} catch (Exception e) {
			throw new RuntimeException("Failed to flush ODPS streaming tunnel", e);
		}
	}

	private void waitUntilFlushFinish() throws Exception {
		if (flushFuture != null) {
			// If a flush failed, get throws ExecutionException before the future is cleared, so
			// every later flush rethrows that same failure.
			flushFuture.get();
			flushFuture = null;
		}
	}
}
