/*
 * Streams an ODPS table one sub-split at a time by wrapping a fresh ODPSRecordReader for each
 * sub-split. next builds a sub-split on demand, opens a reader for it and forwards its rows. When
 * that reader runs dry, next records the sub-split's partitions as read and drops the reader, so
 * the following call builds a new sub-split. A false from next can mean that no sub-split was
 * found or that a sub-split just finished.
 */
package com.alibaba.ververica.connectors.odps.source.reader;

import com.alibaba.ververica.connectors.common.source.SourceUtils;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.source.split.ODPSInputSplit;
import com.alibaba.ververica.connectors.odps.source.split.ODPSPartitionSegmentDownloadDesc;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.tunnel.TableTunnel;

import java.io.IOException;
import java.util.List;

import org.apache.flink.api.java.tuple.Tuple2;

/**
 * ODPSStreamRecordReader is to consume odps partitioned table one by one with stream mode.
 */
public class ODPSStreamRecordReader extends BaseODPSStreamRecordReader {
	/**
	 * Partition names passed to createOdpsInputSplit when the table is partitioned.
	 */
	private final List<String> matchedPartitions;

	public ODPSStreamRecordReader(
			TableTunnel tableTunnel,
			OdpsConf odpsConf,
			String tableName,
			ODPSColumn[] selectedColumns,
			List<String> matchedPartitions,
			OdpsCompressOption compressOption,
			long sleepTimeMs,
			long retryTimes) {
		super(tableTunnel, odpsConf, tableName, selectedColumns, compressOption, sleepTimeMs, retryTimes);
		this.matchedPartitions = matchedPartitions;
	}

	@Override
	public boolean next() throws IOException, InterruptedException {
		// Without a reader a new sub-split is built; if it is null or empty, only a warning is
		// logged and next returns false with no reader.
		if (currentReader == null) {
			currentSubSplit = splitPartitions();
			LOGGER.info("CurrentSubSplit is {}.", currentSubSplit);
			if (currentSubSplit == null || currentSubSplit.getPartitions() == null || currentSubSplit.getPartitions().length <= 0) {
				LOGGER.warn("There is no matched partitions: {} for {}.{}",
						currentSubSplit, odpsConf.getProject(), tableName);
			} else {
				LOGGER.info("Matched partitions: {} for {}.{}",
						currentSubSplit, odpsConf.getProject(), tableName);
				currentReader = new ODPSRecordReader(
						tableTunnel,
						odpsConf,
						tableName,
						selectedColumns,
						compressOption,
						sleepTimeMs,
						retryTimes);
				currentReader.open(currentSubSplit, context);
			}
		}

		if (currentReader != null && currentReader.next()) {
			currentListMessage = currentReader.getMessage();
			return true;
		} else {
			if (currentReader != null) {
				// For a non-partitioned table the segment's partition is null, so null is added
				// here; splitPartitions treats that null as proof the table was consumed.
				for (ODPSPartitionSegmentDownloadDesc downloadDesc : currentSubSplit.getPartitions()) {
					alreadyReadPartitions.add(downloadDesc.getPartition());
				}
				LOGGER.info(
						"Finish to read partitions: {} for {}.{}.",
						currentSubSplit, odpsConf.getProject(), tableName);
				currentReader.close();
				currentReader = null;
			}
			return false;
		}
	}

	/**
	 * Split partition and get next split.
	 *
	 * @return ODPSInputSplit
	 */
	private ODPSInputSplit splitPartitions() {
		try {
			// A non-partitioned table is read once, through a single download session, as a range
			// of records shared among the parallel splits.
			if (!table.isPartitioned()) {
				// Non-partitioned table has been consumed.
				if (alreadyReadPartitions.contains(null)) {
					return null;
				} else {
					TableTunnel.DownloadSession downloadSession =
							tableTunnel.createDownloadSession(odpsConf.getProject(), tableName);
					// Assign records to this split by range.
					Tuple2<Long, Long> splitRange = SourceUtils.rangeAssign(
							this.toString(),
							split.getTotalNumberOfSplits(),
							split.getSplitNumber(),
							downloadSession.getRecordCount());
					// rangeAssign gives this split's (start, count) slice of the session's record
					// count from its split number and the total split count; a null range yields
					// no sub-split.
					if (splitRange == null) {
						return null;
					}
					ODPSPartitionSegmentDownloadDesc downloadDesc = new ODPSPartitionSegmentDownloadDesc(
							null,
							splitRange.f0,
							splitRange.f1,
							downloadSession.getId());
					// Seek to the lastCheckpointCursor if there is a checkpoint.
					if (lastCheckpointCursor != null && lastCheckpointCursor.f0 == null) {
						// A checkpoint with a null partition name belongs to this non-partitioned
						// table, so the slice is moved past the records already read;
						// seekToNewPosition requires that count to be below the slice's count.
						downloadDesc = ODPSRecordReader.seekToNewPosition(downloadDesc, lastCheckpointCursor.f1);
					}
					return new ODPSInputSplit(split.getSplitNumber(), downloadDesc);
				}
			}
		} catch (OdpsException ex) {
			// The checked ODPS exception is rethrown unchecked, since next does not declare it.
			throw new RuntimeException(ex);
		}
		// Partitioned tables get their sub-split from the matched partition names.
		return createOdpsInputSplit(matchedPartitions);
	}
}
