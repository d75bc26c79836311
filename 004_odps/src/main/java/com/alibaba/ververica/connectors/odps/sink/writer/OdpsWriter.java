/*
 * Abstract base that holds the connection settings and owns the table tunnel and an optional
 * periodic flusher. open creates the tunnel and, for a positive interval, runs flush(false) on one
 * daemon thread at a fixed rate. Failures there are recorded rather than thrown, so callers must
 * check flushError and getFlushException. Subclasses build batch sessions and buffered writers
 * with createUploadSession and createRecordWriter, configured from FlushOption. close stops the
 * flusher and waits for it to end.
 */
package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.commons.util.RetryStrategy;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TableTunnel.UploadSession;
import com.aliyun.odps.tunnel.io.TunnelBufferedWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.flink.types.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class of odps writer.
 */
public abstract class OdpsWriter implements Serializable {

	private static final Logger LOGGER = LoggerFactory.getLogger(OdpsWriter.class);

	protected final FlushOption flushOption;

	protected final OdpsConf odpsConf;

	protected final String table;

	protected final OdpsCompressOption compressOption;

	protected transient TableTunnel tableTunnel;

	protected transient ScheduledExecutorService flusher;

	/**
	 * Set by the flusher thread together with flushError and read by callers; volatile so callers
	 * see the update.
	 */
	private transient volatile Throwable flushException = null;

	private volatile boolean flushError = false;

	public OdpsWriter(FlushOption flushOption, OdpsConf odpsConf, String table, OdpsCompressOption compressOption) {
		this.flushOption = flushOption;
		this.odpsConf = odpsConf;
		this.table = table;
		this.compressOption = compressOption;
	}

	public void open() {
		tableTunnel = OdpsUtils.createTableTunnel(odpsConf);
		if (flushOption.getFlushInterval() > 0) {
			scheduleFlusher();
		}
	}

	public abstract Record getRecord(String partitionKey);

	public abstract void write(String partitionKey, Record record) throws Exception;

	public abstract String getPartitionKey(Row row);

	public abstract void flush(boolean blocking) throws IOException;

	public void close() {
		if (null != flusher) {
			// shutdownNow interrupts a running flush, and the loop then polls every 10 ms until
			// the thread has ended.
			flusher.shutdownNow();
			while (!flusher.isTerminated()) {
				try {
					Thread.sleep(10);
				} catch (Throwable t) {
					// An interrupted sleep is only logged, and the wait goes on.
					LOGGER.error("Exception Happened In Sleep Method", t);
				}
			}
			flusher = null;
		}
	}

	/**
	 * Retry will run when error happen, and wait for `timeout`.
	 * If data keep coming and the timeout is not set enough long,
	 * in case of a large amount of data cached in memory,
	 * OOM or gc exception may happen.
	 *
	 * @return retry timeout for flush data to ODPS in milliseconds
	 */
	public long getRetryTimeout() {
		// 3 retries at 1000 ms each give 3000 ms.
		return flushOption.getFlushRetryCount() * flushOption.getFlushRetryInterval();
	}

	public boolean flushError() {
		// Only true once both the flag and the exception are set.
		return flushError && null != flushException;
	}

	public Throwable getFlushException() {
		return flushException;
	}

	protected void scheduleFlusher() {
		this.flusher = new ScheduledThreadPoolExecutor(
			1, new BasicThreadFactory.Builder().namingPattern("OdpsOutputFormat.buffer.flusher").daemon(true).build());
		// Errors are caught so the schedule keeps running, because a task that throws stops all
		// later runs of scheduleAtFixedRate.
		flusher.scheduleAtFixedRate(() -> {
			try {
				flush(false);
			} catch (Throwable e) {
				LOGGER.error("Sync sink buffer to ODPS failed!", e);
				flushException = e;
				flushError = true;
			}
		}, flushOption.getFlushInterval(), flushOption.getFlushInterval(), TimeUnit.MILLISECONDS);
	}

	protected RecordWriter createRecordWriter(UploadSession uploadSession) {
		try {
			TunnelBufferedWriter recordWriter =
				(TunnelBufferedWriter) uploadSession
					.openBufferedWriter(compressOption.createCompressOption());
			// The buffer size comes from maxBatchSize, and the retry count is narrowed to int.
			recordWriter.setBufferSize(flushOption.getMaxBatchSize());
			RetryStrategy retryStrategy = new RetryStrategy(
				(int) flushOption.getFlushRetryCount(),
				(int) (flushOption.getFlushRetryInterval() / 1000),
				RetryStrategy.BackoffStrategy.EXPONENTIAL_BACKOFF);
			recordWriter.setRetryStrategy(retryStrategy);
			return recordWriter;
		} catch (Throwable e) {
			LOGGER.warn("Fail to create odps writer! ", e);
			throw new RuntimeException("Fail to create odps writer! ", e);
		}
	}

	/**
	 * Opens a batch session for one partition on the shared tunnel and wraps any failure in a
	 * RuntimeException.
	 */
	protected UploadSession createUploadSession(PartitionSpec partitionSpec) {
		try {
			String project = odpsConf.getProject();
			UploadSession newUploadSession = tableTunnel.createUploadSession(project, table, partitionSpec);
			LOGGER.info("Created upload session id {} for partition {}.", newUploadSession.getId(), partitionSpec);
			return newUploadSession;
		} catch (Throwable e) {
			LOGGER.error("Fail to create uploadSession for partition {}! ", partitionSpec, e);
			throw new RuntimeException("Fail to create uploadSession! ", e);
		}
	}
}
