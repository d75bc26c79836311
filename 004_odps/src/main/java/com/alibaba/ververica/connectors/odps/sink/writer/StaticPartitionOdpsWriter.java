/*
 * Writes rows into one fixed ODPS partition, or into the whole table when it is not partitioned,
 * through a table tunnel upload session. The constructor checks the table and creates the
 * partition if it is missing, and open() then builds the session and a record writer on top of it.
 * Callers take the reused record from getRecord, fill it and pass it to write. flush pushes
 * buffered records and, when asked to commit, commits the session and starts a fresh one. close()
 * closes the writer and commits whatever session is still open.
 */
package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.io.TunnelBufferedWriter;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.flink.types.Row;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes static partition ODPS table.
 */
public class StaticPartitionOdpsWriter extends OdpsWriter {
	private static final Logger LOGGER = LoggerFactory.getLogger(StaticPartitionOdpsWriter.class);

	private final String partition;
	private final boolean isPartitioned;

	private transient TableTunnel.UploadSession uploadSession;
	private transient RecordWriter recordWriter;

	/**
	 * Transient, so this initializer does not run after deserialization; open() creates the
	 * counter again, and each successful flush resets it to zero.
	 */
	private transient AtomicInteger currentCachedCount = new AtomicInteger(0);
	private transient Record reusedRecord;

	public StaticPartitionOdpsWriter(
			FlushOption flushOption,
			OdpsConf odpsConf,
			String table,
			OdpsCompressOption compressOption,
			String partition) {
		super(flushOption, odpsConf, table, compressOption);
		this.partition = partition;

		Odps odps = OdpsUtils.initOdps(odpsConf);
		String project = odpsConf.getProject();
		Table tableClient = odps.tables().get(project, table);

		try {
			// Checked once here; the flag decides both whether a partition must exist and which
			// kind of upload session createUploadSession opens.
			isPartitioned = tableClient.isPartitioned();
		} catch (Throwable e) {
			LOGGER.error("Fail to check whether table {}.{} is partitioned table.", project, table, e);
			throw new RuntimeException(e);
		}

		if (isPartitioned) {
			// A partitioned table cannot be written without a spec, so a null partition fails here
			// rather than later at session creation.
			Preconditions.checkArgument(partition != null, "Partition cannot be null for partition table!");
			PartitionSpec partSpec = new PartitionSpec(partition);
			try {
				// Any failure in the existence check or in creating the partition aborts
				// construction with a RuntimeException.
				if (!tableClient.hasPartition(partSpec)) {
					LOGGER.info("Creates a new partition {} in table {}.", partSpec, table);
					tableClient.createPartition(partSpec, true);
				}
			} catch (Throwable e) {
				LOGGER.error("Fail to create partition {} in table {}.", partSpec, table, e);
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void open() {
		LOGGER.info("Opening writer ...");
		super.open();

		// The session must exist before the record writer, which is created on it, and before
		// getRecord, which builds records from it.
		this.uploadSession = createUploadSession();
		this.recordWriter = createRecordWriter(uploadSession);
		this.currentCachedCount = new AtomicInteger(0);

		LOGGER.info("Finish to open writer.");
	}

	@Override
	public synchronized void flush(boolean commit) {
		LOGGER.info("Flushing writer {} ...", commit);
		if (recordWriter != null) {
			try {
				((TunnelBufferedWriter) recordWriter).flush();
				currentCachedCount.set(0);
			} catch (Throwable e) {
				LOGGER.error("Fail to flush writer.", e);
				throw new RuntimeException(e);
			}
		}

		if (commit) {
			try {
				LOGGER.info("Commit to odps && sessionId {}.", uploadSession.getId());
				this.uploadSession.commit();
			} catch (Throwable e) {
				LOGGER.error("Fail to commit to odps && sessionId {}.", uploadSession.getId(), e);
				throw new RuntimeException(e);
			}

			// A committed session is finished, so a fresh session and writer are opened for the
			// records that follow.
			uploadSession = createUploadSession();
			recordWriter = createRecordWriter(uploadSession);
		}
		LOGGER.info("Finish to flush writer.");
	}

	@Override
	public void close() {
		LOGGER.info("Closing writer ...");
		super.close();
		// Shares the lock with flush, so a concurrent flush cannot use the writer or session while
		// they are being closed and nulled.
		synchronized (this) {
			if (recordWriter != null) {
				try {
					// The writer is closed before the commit below so that its buffered records
					// are included in the committed session.
					recordWriter.close();
				} catch (Throwable e) {
					LOGGER.error("Fail to close writer!", e);
					throw new RuntimeException(e);
				} finally {
					// Nulled even on failure, so a repeated close does not touch this writer
					// again.
					recordWriter = null;
				}
			}

			if (uploadSession != null) {
				try {
					uploadSession.commit();
				} catch (Throwable e) {
					LOGGER.error("Fail to commit odps upload session!", e);
					throw new RuntimeException(e);
				} finally {
					uploadSession = null;
				}
			}
		}
		LOGGER.info("Finish to close writer.");
	}

	@Override
	public Record getRecord(String partitionKey) {
		if (reusedRecord == null) {
			// Created lazily from the session and returned on every later call, so all rows share
			// one record instance.
			reusedRecord = uploadSession.newRecord();
		}
		return reusedRecord;
	}

	@Override
	public void write(String partitionKey, Record record) throws Exception {
		recordWriter.write(record);
	}

	@Override
	public String getPartitionKey(Row row) {
		// Every row maps to the configured partition string, whatever its contents.
		return partition;
	}

	// --------------------------------- private methods -----------------------------------

	private TableTunnel.UploadSession createUploadSession() {
		if (!isPartitioned) {
			try {
				String project = odpsConf.getProject();
				TableTunnel.UploadSession newUploadSession = tableTunnel.createUploadSession(project, table);
				LOGGER.info("Created upload session id: " + newUploadSession.getId());
				return newUploadSession;
			} catch (Throwable e) {
				LOGGER.error("Fail to create uploadSession! ", e);
				throw new RuntimeException("Fail to create uploadSession! ", e);
			}
		} else {
			// Partitioned tables delegate to the PartitionSpec overload with the fixed partition,
			// which the constructor has already ensured exists.
			return createUploadSession(new PartitionSpec(partition));
		}
	}
}
