/*
 * Turns the segments of an ODPSInputSplit into a stream of records, each paired with its
 * PartitionSpec, while keeping at most one TunnelRecordReader open. hasNext moves on segment by
 * segment: it opens a reader at the segment's start, closes the reader when it returns null, and
 * buffers one record in nextRecord for next to return. readCount counts the records read from the
 * current segment. openReader restarts at start plus readCount, so a retried read or a reopened
 * session continues without repeating or skipping records, and getProgress reports that count.
 */
package com.alibaba.ververica.connectors.odps.source.reader;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.source.split.ODPSInputSplit;
import com.alibaba.ververica.connectors.odps.source.split.ODPSPartitionSegmentDownloadDesc;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.io.TunnelRecordReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.java.tuple.Tuple2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the segments of an {@link ODPSInputSplit} in order through the tunnel, reopening a
 * segment's reader where it stopped when a read fails.
 */
public class ODPSInputSplitReader {
	private static final Logger LOGGER = LoggerFactory.getLogger(ODPSInputSplitReader.class);

	private final ODPSInputSplit split;
	private final TableTunnel tableTunnel;
	private final String project;
	private final String table;
	private final OdpsCompressOption compressOption;
	private final long sleepTimeMs;
	private final long retryTimes;
	private final List<Column> downloadColumns = new ArrayList<>();

	/**
	 * -1 means that no segment has been started yet.
	 */
	private int segment = -1;
	private long readCount;
	private PartitionSpec partitionSpec;
	private TunnelRecordReader reader;
	private Record nextRecord;

	public ODPSInputSplitReader(
			ODPSInputSplit split,
			ODPSColumn[] selectedColumns,
			TableTunnel tableTunnel,
			String project,
			String table,
			OdpsCompressOption compressOption,
			long sleepTimeMs,
			long retryTimes) {
		this.split = split;
		this.tableTunnel = tableTunnel;
		this.project = project;
		this.table = table;
		this.compressOption = compressOption;
		this.sleepTimeMs = sleepTimeMs;
		this.retryTimes = retryTimes;
		for (ODPSColumn column : selectedColumns) {
			if (!column.isPartition()) {
				downloadColumns.add(OdpsUtils.getPhysicalColumn(column));
			}
		}
	}

	public boolean hasNext() throws IOException {
		// Loops so that empty segments are passed over: a reader that returns null at once is
		// closed, and the next segment is opened in the same call.
		while (nextRecord == null) {
			if (reader == null) {
				if (segment + 1 >= split.getPartitions().length) {
					return false;
				}
				segment++;
				// Reset before openReader so that the new segment is read from its own start.
				readCount = 0;
				String partition = split.getPartitions()[segment].getPartition();
				// A blank partition name gives a null spec.
				partitionSpec = StringUtils.isEmpty(partition) ? null : new PartitionSpec(partition);
				reader = openReader();
			}
			nextRecord = read();
			if (nextRecord == null) {
				reader.close();
				reader = null;
			}
		}
		return true;
	}

	/** The next record and its partition (null for a non-partitioned table), or null at the end. */
	public Tuple2<Record, PartitionSpec> next() throws IOException {
		if (!hasNext()) {
			return null;
		}
		Record record = nextRecord;
		// Clearing the buffer makes the next hasNext fetch a new record.
		nextRecord = null;
		return Tuple2.of(record, partitionSpec);
	}

	/** The segment being read (null before the first) and how many of its records were read. */
	public Tuple2<ODPSPartitionSegmentDownloadDesc, Long> getProgress() {
		// After the last segment, this still reports that segment and its final count.
		return Tuple2.of(segment < 0 ? null : split.getPartitions()[segment], readCount);
	}

	public void close() throws IOException {
		if (reader != null) {
			reader.close();
			reader = null;
		}
	}

	private Record read() throws IOException {
		// retried counts the failures of this read; with retryTimes 3, the fourth IOException is
		// rethrown, and each earlier failure sleeps and reopens at start plus readCount.
		for (int retried = 0; ; retried++) {
			try {
				Record record = reader.read();
				if (record != null) {
					// Only real records are counted, so the end of a segment leaves readCount at
					// the number read.
					readCount++;
				}
				return record;
			} catch (IOException e) {
				if (retried >= retryTimes) {
					throw e;
				}
				LOGGER.warn("Fail to read {} of table {}, reopening.", split.getPartitions()[segment], table, e);
				sleep();
				reader = openReader();
			}
		}
	}

	/** Opens the current segment from its first unread record, on a new session if the old one is gone. */
	private TunnelRecordReader openReader() throws IOException {
		ODPSPartitionSegmentDownloadDesc desc = split.getPartitions()[segment];
		for (int retried = 0; ; retried++) {
			try {
				TableTunnel.DownloadSession session;
				try {
					// If the stored session cannot be fetched, a new session is created on the
					// same partition, and the segment's start and count are used on it unchanged.
					session = OdpsMetadataProvider.getDownloadSession(
							tableTunnel, project, table, desc.getPartition(), desc.getDownloadSessionID());
				} catch (RuntimeException e) {
					LOGGER.warn("Download session {} is gone, creating a new one.", desc.getDownloadSessionID(), e);
					session = OdpsMetadataProvider.createDownloadSession(tableTunnel, project, table, desc.getPartition());
				}
				// For example, a segment starting at 1000 with a count of 500 and 120 records read
				// reopens at 1120 for the remaining 380.
				return session.openRecordReader(
						desc.getStart() + readCount,
						desc.getCount() - readCount,
						compressOption.createCompressOption(),
						downloadColumns);
			} catch (Exception e) {
				// Any exception counts as a failure, and the last one is wrapped in an
				// IOException.
				if (retried >= retryTimes) {
					throw new IOException("Fail to open record reader of " + desc + " of table " + table, e);
				}
				sleep();
			}
		}
	}

	private void sleep() throws IOException {
		try {
			Thread.sleep(sleepTimeMs);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for callers and stops the retry with an IOException.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
