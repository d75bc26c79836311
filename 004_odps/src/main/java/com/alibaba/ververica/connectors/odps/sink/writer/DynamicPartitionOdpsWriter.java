/*
 * Routes records to per-partition ODPS batch upload sessions, each with a buffered writer, keyed
 * by a "col=value,..." string built from the row's partition columns. A caller gets the key with
 * getPartitionKey, a record with getRecord and writes it with write; the first use of a key
 * creates the partition if missing, then opens its session and writer. flush pushes every writer's
 * buffer and, when committing, commits every session. Writers and counters are dropped on every
 * flush, while sessions survive flushes that don't commit. close closes the writers and commits
 * the sessions, and dynamicPartitionLimit caps how many partitions are open at once.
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
import com.aliyun.odps.tunnel.TableTunnel.UploadSession;
import com.aliyun.odps.tunnel.io.TunnelBufferedWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.runtime.util.ExecutorThreadFactory;
import org.apache.flink.types.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for dynamic-partitioned writing.
 */
public class DynamicPartitionOdpsWriter extends OdpsWriter {

	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicPartitionOdpsWriter.class);

	/**
	 * Value put in place of every partition column when the key is empty.
	 */
	private static final String NULL_PARTITION = "NULL";

	/**
	 * Indexes into fieldNames of the partition columns, in fieldNames order rather than in the
	 * order of the partition string; e.g. fields [id, dt, hh] with partition "hh, dt" give [1, 2].
	 */
	private final List<Integer> dynamicCols;

	private final String[] fieldNames;

	private final int dynamicPartitionLimit;

	private final int numFlushThreads;

	/**
	 * Upload sessions by partition key; they persist across flushes that don't commit and are
	 * cleared only after a commit or on close.
	 */
	private transient Map<String, UploadSession> sessionMap;

	/**
	 * Buffered writers by partition key, cleared on every flush so the next write for a key opens
	 * a new writer.
	 */
	private transient Map<String, RecordWriter> writerMap;

	/**
	 * Per-partition counter created at zero with each writer; its value sets the partition's flush
	 * priority.
	 */
	private transient Map<String, AtomicInteger> cachedCountMap;

	private transient Table tableClient;

	/**
	 * Created once, from the session of the first key requested, and then returned for every key.
	 */
	private transient Record reusedRecord;

	/**
	 * Only created when numFlushThreads is above 1; otherwise it stays null.
	 */
	private transient ExecutorService flushService;

	public DynamicPartitionOdpsWriter(
		String[] fieldNames,
		int dynamicPartitionLimit,
		FlushOption flushOption,
		OdpsConf odpsConf,
		String table,
		OdpsCompressOption compressOption,
		String partition,
		int numFlushThreads) {
		super(flushOption, odpsConf, table, compressOption);
		this.fieldNames = fieldNames;
		this.dynamicCols = new ArrayList<>();
		// Partition names are trimmed and matched to field names ignoring case.
		String[] partNames = partition.split(",");
		for (int i = 0; i < fieldNames.length; i++) {
			for (String partName : partNames) {
				if (partName.trim().equalsIgnoreCase(fieldNames[i])) {
					this.dynamicCols.add(i);
				}
			}
		}
		this.dynamicPartitionLimit = dynamicPartitionLimit;
		this.numFlushThreads = numFlushThreads;
	}

	@Override
	public void open() {
		LOGGER.info("Opening writer ...");
		super.open();
		this.sessionMap = new HashMap<>();
		this.writerMap = new HashMap<>();
		this.cachedCountMap = new HashMap<>();
		Odps odps = OdpsUtils.initOdps(odpsConf);
		String project = odpsConf.getProject();
		// Table handle used only to check for partitions and create missing ones.
		tableClient = odps.tables().get(project, table);
		if (numFlushThreads > 1) {
			flushService = Executors.newFixedThreadPool(numFlushThreads,
				new ExecutorThreadFactory(Thread.currentThread().getName() + "-odps-writer-flush"));
		}
		LOGGER.info("Finish to open writer.");
	}

	@Override
	public Record getRecord(String partitionKey) {
		if (reusedRecord == null) {
			// The session is opened on the first call, so that partition already counts against
			// the limit before anything is written.
			UploadSession uploadSession = getUploadSession(partitionKey);
			reusedRecord = uploadSession.newRecord();
		}
		return reusedRecord;
	}

	@Override
	public synchronized void flush(boolean commit) {
		LOGGER.info("Flushing writer [{}] ...", commit);
		// flush by cached record count, largest first
		OdpsUtils.runTasksWithPriority(flushService, writerMap.entrySet().stream().map(e -> {
			String partition = e.getKey();
			int numRecords = cachedCountMap.get(partition).get();
			Runnable r = () -> flush(partition, (TunnelBufferedWriter) e.getValue(), numRecords);
			return Tuple2.of(r, -numRecords);
		}).collect(Collectors.toList()));

		// Sessions are committed only after the flush call above returns; a failed commit stops
		// the loop and leaves the rest uncommitted.
		if (commit) {
			LOGGER.info("Prepare to commit to odps with dynamic partition, partition count: {}.", sessionMap.size());
			// Each partition has a TunnelSession from which writers can write records concurrently.
			// After all uploads end, the session must commit so that the uploaded data is accessible.
			// A dynamic writer can commit sessions in sequence.
			for (Map.Entry<String, UploadSession> sessionEntry : sessionMap.entrySet()) {
				UploadSession session = sessionEntry.getValue();
				String partition = sessionEntry.getKey();
				try {
					session.commit();
					LOGGER.info("Commit to odps && sessionId {} for partition {}.", session.getId(), partition);
				} catch (Throwable e) {
					LOGGER.error("Fail to commit to odps && sessionId {} for partition {}.", session.getId(), partition, e);
					throw new RuntimeException(e);
				}
			}
			// Clearing forces the next write to each partition to open a new session.
			sessionMap.clear();
		}
		// These run on every flush, even when no commit happens, so every counter starts again
		// from zero.
		writerMap.clear();
		cachedCountMap.clear();
		LOGGER.info("Finish to flush writer.");
	}

	/**
	 * Times one writer's flush and wraps any failure in a RuntimeException.
	 */
	private void flush(String partition, TunnelBufferedWriter writer, int numRecords) {
		try {
			long startMs = System.currentTimeMillis();
			writer.flush();
			LOGGER.info("Flush writer for partition {} in {}ms with {} records.",
				partition, System.currentTimeMillis() - startMs, numRecords);
		} catch (Throwable e) {
			LOGGER.error("Fail to flush writer for partition {}.", partition, e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		LOGGER.info("Closing writer ...");
		// Locked like flush, so the periodic flusher cannot change the maps while they are closed
		// and committed.
		synchronized (this) {
			// Writers are closed before their sessions are committed; the first failure aborts the
			// rest.
			for (Map.Entry<String, RecordWriter> writer : writerMap.entrySet()) {
				try {
					writer.getValue().close();
				} catch (Throwable e) {
					LOGGER.error("Fail to close writer for partition key {}!", writer.getKey(), e);
					throw new RuntimeException(e);
				}
			}
			for (Map.Entry<String, UploadSession> session : sessionMap.entrySet()) {
				try {
					session.getValue().commit();
				} catch (Throwable e) {
					LOGGER.error("Fail to commit odps upload session for partition key {} !", session.getKey(), e);
					throw new RuntimeException(e);
				}
			}
			writerMap.clear();
			sessionMap.clear();
		}
		if (flushService != null) {
			// Stops the pool from taking new tasks but does not wait for running ones.
			flushService.shutdown();
		}
		// Stops the base class's periodic flusher last.
		super.close();
		LOGGER.info("Finish to close writer.");
	}

	private UploadSession getUploadSession(String dynamicPartKey) {
		// An empty key becomes the all-NULL key, e.g. "dt=NULL,hh=NULL".
		if (StringUtils.isEmpty(dynamicPartKey)) {
			dynamicPartKey = getNullPartitionKey();
		}

		// An existing session is returned without checking the limit.
		if (sessionMap.containsKey(dynamicPartKey)) {
			return sessionMap.get(dynamicPartKey);
		}
		// With a limit of 2 and two sessions open, a third distinct key throws here.
		if (sessionMap.size() >= dynamicPartitionLimit) {
			LOGGER.error(
				"Too many dynamic partitions: {}, which exceeds the size limit: {}!",
				sessionMap.size(),
				dynamicPartitionLimit);
			throw new RuntimeException(
				"Too many dynamic partitions: " + sessionMap.size() +
					", which exceeds the size limit: " + dynamicPartitionLimit);
		}

		PartitionSpec partitionSpec;
		try {
			// PartitionSpec parses the "col=value,col=value" key; a key it cannot parse becomes a
			// RuntimeException.
			partitionSpec = new PartitionSpec(dynamicPartKey);
		} catch (Throwable e) {
			LOGGER.error("Failed to create PartitionSpec in table {}, dynamicPartKey {}", table, dynamicPartKey);
			throw new RuntimeException("Failed to create PartitionSpec in table " + table + ", dynamicPartKey " + dynamicPartKey, e);
		}
		try {
			if (!tableClient.hasPartition(partitionSpec)) {
				LOGGER.info("Creates a new partition {} in table {}.", partitionSpec, table);
				// The second argument asks ODPS not to fail if the partition already exists.
				tableClient.createPartition(partitionSpec, true);
			}
		} catch (Throwable e) {
			LOGGER.error("Fail to create partition {} in table {}.", partitionSpec, table, e);
			throw new RuntimeException(e);
		}

		UploadSession uploadSession = createUploadSession(partitionSpec);
		// Cached under the key after the empty-key substitution, so empty keys and the NULL key
		// share one session.
		sessionMap.put(dynamicPartKey, uploadSession);
		return uploadSession;
	}

	private RecordWriter getRecordWriter(String dynamicPartKey) {
		if (StringUtils.isEmpty(dynamicPartKey)) {
			dynamicPartKey = getNullPartitionKey();
		}

		final RecordWriter recordWriter;
		if (writerMap.containsKey(dynamicPartKey)) {
			recordWriter = writerMap.get(dynamicPartKey);
		} else {
			// A second limit check, on open writers, before any new session is made.
			if (writerMap.size() >= dynamicPartitionLimit) {
				LOGGER.error(
					"Too many dynamic partitions: {}, which exceeds the size limit: {}!",
					sessionMap.size(),
					dynamicPartitionLimit);
				throw new RuntimeException(
					"Too many dynamic partitions: " + sessionMap.size() +
						", which exceeds the size limit: " + dynamicPartitionLimit);
			}
			// Reuses a session that outlived an earlier flush that did not commit.
			UploadSession uploadSession = getUploadSession(dynamicPartKey);
			recordWriter = createRecordWriter(uploadSession);
			writerMap.put(dynamicPartKey, recordWriter);
			LOGGER.info("Created upload session id {} for partition key {}.", uploadSession.getId(), dynamicPartKey);
			AtomicInteger currentCachedCount = new AtomicInteger(0);
			cachedCountMap.put(dynamicPartKey, currentCachedCount);
		}
		return recordWriter;
	}

	@Override
	public void write(String partitionKey, Record record) throws Exception {
		RecordWriter writer = getRecordWriter(partitionKey);
		writer.write(record);
	}

	/**
	 * Get partition key from a whole row.
	 */
	@Override
	public String getPartitionKey(Row row) {
		// Fields [id, dt, hh] with dynamicCols [1, 2] and values (7, "a", 3) give "dt=a,hh=3"; a
		// null value is appended as "null".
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

	/**
	 * Get partition key with "NULL" value.
	 */
	private String getNullPartitionKey() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dynamicCols.size(); i++) {
			sb.append(fieldNames[dynamicCols.get(i)]);
			sb.append("=");
			sb.append(NULL_PARTITION);
			if (i < dynamicCols.size() - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
}
