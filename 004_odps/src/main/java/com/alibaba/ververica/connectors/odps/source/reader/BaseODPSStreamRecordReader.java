/*
 * Holds the shared state and cursor logic of readers that consume ODPS partitions. open keeps this
 * subtask's split and fetches the table handle. seek takes in a restored cursor.
 * createOdpsInputSplit turns partitions into this subtask's segments, skipping finished partitions
 * and resuming the checkpointed one. getProgress combines the restored cursor with currentReader's
 * progress into the cursor to store. currentReader, currentSubSplit and currentListMessage, which
 * getMessage returns, are left for subclasses to drive.
 */
package com.alibaba.ververica.connectors.odps.source.reader;

import com.alibaba.ververica.connectors.common.source.SourceUtils;
import com.alibaba.ververica.connectors.common.source.reader.RecordReader;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.source.split.ODPSInputSplit;
import com.alibaba.ververica.connectors.odps.source.split.ODPSPartitionSegmentDownloadDesc;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Table;
import com.aliyun.odps.tunnel.TableTunnel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.core.io.GenericInputSplit;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.table.data.RowData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the readers that consume partitions one set after another. Each parallel reader (a
 * {@link GenericInputSplit} of the source's subtasks) reads its share of every partition. The
 * cursor is (partitions read completely, partition being read, records of it read).
 */
public abstract class BaseODPSStreamRecordReader implements RecordReader<RowData, Tuple3<String[], String, Long>> {
	protected static final Logger LOGGER = LoggerFactory.getLogger(BaseODPSStreamRecordReader.class);

	protected final TableTunnel tableTunnel;
	protected final OdpsConf odpsConf;
	protected final String tableName;
	protected final ODPSColumn[] selectedColumns;
	protected final OdpsCompressOption compressOption;
	protected final long sleepTimeMs;
	protected final long retryTimes;

	protected GenericInputSplit split;
	protected RuntimeContext context;
	protected Table table;
	/**
	 * Partitions treated as fully read; here they are filled only from a restored cursor.
	 */
	protected final Set<String> alreadyReadPartitions = new HashSet<>();
	/**
	 * The name of the partition that was in progress and the number of its records already read,
	 * from the restored cursor.
	 */
	protected Tuple2<String, Long> lastCheckpointCursor;
	protected ODPSInputSplit currentSubSplit;
	protected ODPSRecordReader currentReader;
	protected RowData currentListMessage;

	public BaseODPSStreamRecordReader(
			TableTunnel tableTunnel,
			OdpsConf odpsConf,
			String tableName,
			ODPSColumn[] selectedColumns,
			OdpsCompressOption compressOption,
			long sleepTimeMs,
			long retryTimes) {
		this.tableTunnel = tableTunnel;
		this.odpsConf = odpsConf;
		this.tableName = tableName;
		this.selectedColumns = selectedColumns;
		this.compressOption = compressOption;
		this.sleepTimeMs = sleepTimeMs;
		this.retryTimes = retryTimes;
	}

	@Override
	public void open(InputSplit split, RuntimeContext context) throws IOException {
		// The cast means open accepts only a GenericInputSplit, which is what BaseODPSStreamSource
		// passes.
		this.split = (GenericInputSplit) split;
		this.context = context;
		this.table = OdpsUtils.initOdps(odpsConf).tables().get(odpsConf.getProject(), tableName);
	}

	/**
	 * This reader's share of each given partition not read yet, the checkpointed partition from
	 * its checkpointed position.
	 */
	protected ODPSInputSplit createOdpsInputSplit(List<String> partitions) {
		List<ODPSPartitionSegmentDownloadDesc> segments = new ArrayList<>();
		for (String partition : partitions) {
			if (alreadyReadPartitions.contains(partition)) {
				continue;
			}
			// A new download session per unread partition, which supplies the record count and the
			// session id of the segment.
			TableTunnel.DownloadSession session =
					OdpsMetadataProvider.createDownloadSession(tableTunnel, odpsConf.getProject(), tableName, partition);
			Tuple2<Long, Long> range = SourceUtils.rangeAssign(
					toString(), split.getTotalNumberOfSplits(), split.getSplitNumber(), session.getRecordCount());
			// A null range means this reader has no share of the partition, so the partition is
			// skipped.
			if (range == null) {
				continue;
			}
			ODPSPartitionSegmentDownloadDesc segment =
					new ODPSPartitionSegmentDownloadDesc(partition, range.f0, range.f1, session.getId());
			// For the partition in progress at the checkpoint: if the saved count has reached the
			// segment's count, the share was finished and is dropped (for example, 500 of a
			// 500-record segment); otherwise the segment is moved forward by the saved count.
			if (lastCheckpointCursor != null && partition.equals(lastCheckpointCursor.f0)) {
				if (lastCheckpointCursor.f1 >= segment.getCount()) {
					continue;
				}
				segment = ODPSRecordReader.seekToNewPosition(segment, lastCheckpointCursor.f1);
			}
			segments.add(segment);
		}
		return new ODPSInputSplit(split.getSplitNumber(), segments.toArray(new ODPSPartitionSegmentDownloadDesc[0]));
	}

	@Override
	public RowData getMessage() {
		return currentListMessage;
	}

	@Override
	public void seek(Tuple3<String[], String, Long> cursor) {
		if (cursor != null) {
			alreadyReadPartitions.addAll(Arrays.asList(cursor.f0));
			lastCheckpointCursor = Tuple2.of(cursor.f1, cursor.f2);
		}
	}

	@Override
	public Tuple3<String[], String, Long> getProgress() throws IOException {
		// Without a restored cursor, the base position is (null, 0).
		Tuple2<String, Long> position = lastCheckpointCursor == null ? Tuple2.of(null, 0L) : lastCheckpointCursor;
		if (currentReader != null) {
			Tuple2<String, Long> progress = currentReader.getProgress();
			// A reader that reports (null, 0) has not started, so the restored position is kept as
			// it is.
			if (progress.f0 != null || progress.f1 > 0) {
				// The reader counts from where the checkpointed partition was resumed.
				long resumedAt = Objects.equals(progress.f0, position.f0) ? position.f1 : 0L;
				// For example, if the restore was at 300 of partition p and the reader reports 20
				// of p, the result is 320; for any other partition, the reader's own count is
				// used.
				position = Tuple2.of(progress.f0, progress.f1 + resumedAt);
			}
		}
		// toArray makes a new array, so later changes to the set do not reach a returned cursor.
		return Tuple3.of(alreadyReadPartitions.toArray(new String[0]), position.f0, position.f1);
	}

	@Override
	public void close() throws IOException {
		if (currentReader != null) {
			currentReader.close();
			// Clearing the field makes a second close do nothing.
			currentReader = null;
		}
	}

	@Override
	public long getWatermark() {
		// The watermark is the wall-clock time of the call, not a value taken from the records.
		return System.currentTimeMillis();
	}

	@Override
	public boolean isHeartBeat() {
		return false;
	}

	@Override
	public long getDelay() {
		return 0;
	}

	@Override
	public long getFetchedDelay() {
		return 0;
	}
}
