/*
 * Reads ODPS table records for a Flink source one split at a time. handleSplitsChanges puts splits
 * in a FIFO queue, and fetch takes the next one only when no record reader is open. Each split's
 * download session is cached by split id and used to open a tunnel reader over the split's unread
 * range. An OdpsSourceSplitState cursor moves forward once per record, so a reopened reader
 * resumes where reading stopped. fetch returns at most maxFetchCount records per call, tagged with
 * the batch's first offset, and reports the split finished once the cursor reaches its end offset;
 * wakeUp interrupts it.
 */
package com.alibaba.ververica.connectors.odps.newsource.reader;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitState;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Column;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.aliyun.odps.tunnel.io.TunnelRecordReader;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsAddition;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsChange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SplitReader} implementation that reads records from Odps splits.
 *
 * <p>To read records from odps, we need to actually manage both the odps download session and
 * the {@link TunnelRecordReader} instance.
 */
public class OdpsSourceSplitReader implements SplitReader<RichOdpsRecords, OdpsSourceSplit> {
	private static final Logger LOGGER = LoggerFactory.getLogger(OdpsSourceSplitReader.class);

	private final OdpsConf odpsConf;
	private final Queue<OdpsSourceSplit> splits;
	private final TableTunnel tableTunnel;
	private final String odpsTable;
	private final List<Column> downloadColumns;

	private final OdpsCompressOption compressOption;

	// max retry times when we failed to fetch data from odps.
	private final long retryTimes;
	/**
	 * Base pause between attempts: fetch multiplies it by the attempt number, while
	 * createRecordReader waits this fixed amount each time.
	 */
	private final long sleepTimeMs;
	// max number of records read in one fetch call.
	private final long maxFetchCount;

	// the download sessions, keyed by split id.
	private Map<String, TableTunnel.DownloadSession> partitionToSession;

	// the record reader and split currently processed.
	@Nullable
	private TunnelRecordReader currentRecordReader;

	@Nullable
	private OdpsSourceSplitState currentSplit;

	/**
	 * Set by wakeUp, which Flink may call from another thread, and cleared at the end of each
	 * fetch; it is volatile so the fetch loops see the change.
	 */
	private volatile boolean wakeup = false;

	public OdpsSourceSplitReader(
			OdpsConf odpsConf,
			String odpsTable,
			ODPSColumn[] selectedColumns,
			OdpsCompressOption compressOption,
			long retryTimes,
			long sleepTimeMs,
			long maxFetchCount) {

		this.partitionToSession = new HashMap<>();
		this.tableTunnel = OdpsUtils.createTableTunnel(odpsConf);

		this.odpsConf = odpsConf;
		this.compressOption = compressOption;
		this.retryTimes = retryTimes;
		this.sleepTimeMs = sleepTimeMs;
		this.splits = new ArrayDeque<>();
		this.odpsTable = odpsTable;
		this.maxFetchCount = maxFetchCount;

		// Columns flagged as partition columns are left out of the list requested from the tunnel.
		this.downloadColumns = new ArrayList<>();
		for (ODPSColumn column : selectedColumns) {
			if (!column.isPartition()) {
				downloadColumns.add(OdpsUtils.getPhysicalColumn(column));
			}
		}
	}

	@Override
	public RecordsWithSplitIds<RichOdpsRecords> fetch() throws IOException {
		// Opens the next queued split when no reader is open, and throws if the queue is empty, so
		// splits must have been added before the first fetch.
		checkSplitOrStartNext();

		List<Record> records = new ArrayList<>();
		int i = 0;
		// Captured before reading so the batch is tagged with its first record's offset, e.g.
		// cursor 100 and 20 records read gives a batch tagged 100 and leaves the cursor at 120.
		long startOffset = currentSplit.getStartOffset();

		// The post-increment check allows exactly maxFetchCount reads per call; a wakeup ends the
		// batch early with whatever was already read.
		while (!wakeup && i++ < maxFetchCount) {
			int retriedTime = 0;
			Record r = null;
			while (!wakeup) {
				try {
					// if not wakeup, we don't need care the reader
					r = currentRecordReader.read();
					break;
				} catch (IOException ioe) {
					String msg = String.format("Failed to read next message %s on table: [%s].",
							partitionLogMsg(currentSplit.splitId()), odpsTable);

					if (wakeup) {
						LOGGER.info("Record Read is closed by Wakeup...");
						break;
					}

					// Linear backoff: with sleepTimeMs 1000 and retryTimes 3, failures wait 1000,
					// 2000 and 3000 ms, and the fourth consecutive failure throws.
					if (retriedTime++ < retryTimes) {
						try {
							// back off longer with each retry
							Thread.sleep(sleepTimeMs * retriedTime);
						} catch (InterruptedException e) {
							LOGGER.error("Interrupted during sleeping before creating new record reader.");
						}

						LOGGER.warn(msg + " Retry after {} ms.", sleepTimeMs * retriedTime);
						// The reader is reopened from currentSplit, whose start offset and length
						// follow the cursor, so it resumes after the last record already added to
						// this batch.
						currentRecordReader = createRecordReader(currentSplit);
					} else {
						throw new IOException(msg + " Retry times: " + retryTimes);
					}
				}

			}


			// A null read means the reader has no more records, or a wakeup broke out of the retry
			// loop; either way the batch ends here.
			if (r == null) {
				break;
			}

			// The cursor moves once per record, so isFinished and any reopened reader match
			// exactly what has been returned.
			currentSplit.advanceCursor();
			records.add(r);
		}

		// clear the wakeup flag
		wakeup = false;
		RichOdpsRecords richRecords = new RichOdpsRecords(records, currentSplit.splitId(), startOffset);

		// When the cursor equals the end offset, the split is reported finished with this same
		// batch and its reader is released, so the next fetch moves to the next queued split.
		if (currentSplit.isFinished()) {
			Set<String> finishedSplits = finishSplit();
			return new OdpsRecordsWithSplitIds(richRecords, finishedSplits);
		} else {
			return new OdpsRecordsWithSplitIds(richRecords, Collections.emptySet());
		}
	}

	private Set<String> finishSplit() throws IOException {
		// split is finished, we need to release the resource from the record reader.
		String splitId = currentSplit.splitId();

		if (currentRecordReader != null) {
			currentRecordReader.close();
		}

		// Nulling both makes checkSplitOrStartNext poll a new split on the next fetch.
		currentRecordReader = null;
		currentSplit = null;

		return Collections.singleton(splitId);
	}

	/**
	 * Assign splits to this reader.
	 * Only split additions are supported; the new splits are queued for reading.
	 *
	 * @param splitsChange the splits changes from enumerator
	 */
	@Override
	public void handleSplitsChanges(SplitsChange<OdpsSourceSplit> splitsChange) {
		if (!(splitsChange instanceof SplitsAddition)) {
			throw new UnsupportedOperationException(String.format(
					"The SplitChange type of %s is not supported.",
					splitsChange.getClass()));
		}

		// Splits are appended in arrival order and read one after another.
		splits.addAll(splitsChange.splits());
	}

	private void checkSplitOrStartNext() throws IOException {
		// An open reader means the current split is still in progress.
		if (currentRecordReader != null) {
			return;
		}

		final OdpsSourceSplit nextSplit = splits.poll();
		if (nextSplit == null) {
			throw new RuntimeException(
					"Cannot fetch from another split - no split remaining");
		}
		currentSplit = new OdpsSourceSplitState(nextSplit);
		currentRecordReader = createRecordReader(currentSplit);
	}

	private TunnelRecordReader createRecordReader(OdpsSourceSplit split) {
		int retries = 0;

		while (true) {
			try {
				// One download session per split id is reused across reopens; the split's session
				// id is passed on only when no session is cached yet for that id.
				TableTunnel.DownloadSession downloadSession = partitionToSession.computeIfAbsent(
						split.splitId(),
						s -> OdpsMetadataProvider.getDownloadSession(
								tableTunnel,
								odpsConf.getProject(),
								odpsTable,
								split.splitId(),
								split.getSessionId()));

				return downloadSession.openRecordReader(
						split.getStartOffset(),
						split.getSplitLength(),
						this.compressOption.createCompressOption(),
						downloadColumns);
			} catch (TunnelException | IOException e) {
				// On StatusConflict the cached session is replaced by a newly created one; this
				// attempt still counts as a retry and is followed by the usual sleep before
				// reopening.
				if (e instanceof TunnelException
						&& ("StatusConflict").equalsIgnoreCase(((TunnelException) e).getErrorCode())) {
					LOGGER.warn("odps download session for table [{}] expires! creating new download session", odpsTable, e);
					partitionToSession.put(split.splitId(), OdpsMetadataProvider.createDownloadSession(
							tableTunnel,
							odpsConf.getProject(),
							odpsTable,
							split.splitId()));
				}

				// A missing table fails at once, without using any retries.
				if (e instanceof TunnelException
						&& ("NoSuchTable").equalsIgnoreCase(((TunnelException) e).getErrorCode())) {
					LOGGER.warn("odps table [{}] does not exist!", odpsTable, e);
					throw new RuntimeException("odps table [" + odpsTable + "] does not exist!");
				}

				LOGGER.warn("fail to open record reader {} on table [{}]", partitionLogMsg(split.splitId()), odpsTable, e);
				// Fixed-delay retries: with retryTimes 3 the fourth failure throws, and the
				// message reports 4.
				if (retries++ >= retryTimes) {
					throw new RuntimeException(
							String.format("fail to open odps record reader of table for %s times", retries), e);
				}
				try {
					Thread.sleep(sleepTimeMs);
				} catch (InterruptedException ie) {
					LOGGER.warn("fail to open record reader of table", ie);
					throw new RuntimeException("fail to open record reader of table", ie);
				}
			}
		}
	}

	/**
	 * Returns an empty fragment for an empty split id; otherwise it returns a fragment naming the
	 * partition for log messages.
	 */
	private String partitionLogMsg(String splitId) {
		if (splitId.isEmpty()) {
			return "";
		} else {
			return "of partition: " + splitId;
		}
	}

	@Override
	public void wakeUp() {
		wakeup = true;
		if (currentRecordReader != null) {
			try {
				// If a read fails after this, the catch block in fetch sees the wakeup flag and
				// stops instead of retrying.
				currentRecordReader.close();
			} catch (IOException e) {
				LOGGER.error("Failed to close current odps record reader.");
			}
		}
	}

	@Override
	public void close() throws Exception {
		// Only the current reader is released here.
		if (currentRecordReader != null) {
			currentRecordReader.close();
		}
	}
}
