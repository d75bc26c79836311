/*
 * Reads one ODPS input split through a table tunnel and turns each fetched record into Flink
 * RowData. open builds an ODPSInputSplitReader for the split and registers byte and record rate
 * meters. next pulls a record with its partition spec, converts it and caches the row for
 * getMessage. Progress is a (partition name, records read) pair taken from the inner reader. seek
 * takes such a pair back, trims the split to the unread remainder and rebuilds the inner reader,
 * so it relies on open having run first.
 */
package com.alibaba.ververica.connectors.odps.source.reader;

import com.alibaba.ververica.connectors.common.MetricUtils;
import com.alibaba.ververica.connectors.common.source.reader.RecordReader;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.source.split.ODPSInputSplit;
import com.alibaba.ververica.connectors.odps.source.split.ODPSPartitionSegmentDownloadDesc;
import com.alibaba.ververica.connectors.odps.util.ODPSRecordConverter;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.metrics.Meter;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ODPS Record Split Reader.
 */
public class ODPSRecordReader implements RecordReader<RowData, Tuple2<String, Long>> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ODPSRecordReader.class);

	private final TableTunnel tableTunnel;

	/**
	 * Created in open, replaced in seek and set to null in close; next, seek and getProgress all
	 * dereference it without a check.
	 */
	private ODPSInputSplitReader reader;

	private final OdpsConf odpsConf;
	private final String tableName;
	/**
	 * seek replaces this with a trimmed copy, so a later seek works on the already trimmed split.
	 */
	private ODPSInputSplit odpsInputSplit;
	protected ODPSColumn[] selectedColumns;
	private final OdpsCompressOption compressOption;

	/**
	 * Last converted row; it stays unchanged when next returns false.
	 */
	private RowData currentRecord;

	private final long retryTimes;
	private final long sleepTimeMs;

	/**
	 * Both meters stay null when open gets no RuntimeContext, which is why convertRecord checks
	 * them before use.
	 */
	private Meter bpsMetrics;
	private Meter parserTpsMetrics;

	public ODPSRecordReader(
			TableTunnel tableTunnel,
			OdpsConf odpsConf,
			String tableName,
			ODPSColumn[] selectedColumns,
			OdpsCompressOption compressOption) {
		this(tableTunnel, odpsConf, tableName, selectedColumns, compressOption, 3L, 1000L);
	}

	public ODPSRecordReader(
			TableTunnel tableTunnel,
			OdpsConf odpsConf,
			String tableName,
			ODPSColumn[] selectedColumns,
			OdpsCompressOption compressOption,
			long sleepTimeMs,
			long retryTimes) {
		Preconditions.checkNotNull(selectedColumns, "selectedColumns cannot be null");

		this.tableTunnel = tableTunnel;
		this.odpsConf = odpsConf;
		this.tableName = tableName;
		this.selectedColumns = selectedColumns;
		this.compressOption = compressOption;

		this.sleepTimeMs = sleepTimeMs;
		this.retryTimes = retryTimes;
	}

	@Override
	public long getWatermark() {
		// Wall-clock time at the call, not derived from any record.
		return System.currentTimeMillis();
	}

	@Override
	public void open(InputSplit split, RuntimeContext context) throws IOException {
		odpsInputSplit = (ODPSInputSplit) split;
		reader = new ODPSInputSplitReader(
				odpsInputSplit,
				selectedColumns,
				tableTunnel,
				odpsConf.getProject(),
				tableName,
				compressOption,
				sleepTimeMs,
				retryTimes);

		if (context != null) {
			this.bpsMetrics = MetricUtils.registerNumBytesInRate(context, "");
			this.parserTpsMetrics = MetricUtils.registerNumRecordsInRate(context);
		} else {
			LOGGER.warn("RuntimeContext should not be null");
		}
	}

	@Override
	public boolean next() throws IOException, InterruptedException {
		// Returns false both when the inner reader is exhausted and when it hands back a null
		// result.
		if (reader.hasNext()) {
			Tuple2<Record, PartitionSpec> result = reader.next();
			if (result != null) {
				currentRecord = convertRecord(result.f0, result.f1);
				return true;
			}
		}
		return false;
	}

	private RowData convertRecord(Record record, PartitionSpec partitionSpec) throws IOException {
		// A fresh row per record, one field per selected column, so rows already returned are
		// never overwritten.
		GenericRowData row = new GenericRowData(selectedColumns.length);
		Tuple2<RowData, Long> rowAndSize =
				ODPSRecordConverter.toInternal(record, partitionSpec, selectedColumns, row);
		if (bpsMetrics != null) {
			// The converter reports the record's size in f1, which feeds the byte rate; the row it
			// fills is the one returned.
			bpsMetrics.markEvent(rowAndSize.f1);
		}
		if (parserTpsMetrics != null) {
			parserTpsMetrics.markEvent();
		}
		return row;
	}

	@Override
	public RowData getMessage() {
		return currentRecord;
	}

	@Override
	public void close() throws IOException {
		// Nulling the reader makes repeated close calls do nothing.
		if (reader != null) {
			reader.close();
			reader = null;
		}
	}

	@Override
	public void seek(Tuple2<String, Long> cursor) throws IOException {
		if (cursor != null) {
			List<ODPSPartitionSegmentDownloadDesc> toReadSegments = new LinkedList<>();
			String checkpointPartitionName = cursor.f0;
			Long checkpointReadCount = cursor.f1;
			// A null partition name marks a non-partitioned table, whose split must hold exactly
			// one segment; if the checkpoint count already equals the segment count, nothing is
			// left to read and the new split is empty.
			if (checkpointPartitionName == null) {
				Preconditions.checkState(odpsInputSplit.getPartitions().length == 1, "Should be non-partitioned.");
				ODPSPartitionSegmentDownloadDesc currentPartitionDesc = odpsInputSplit.getPartitions()[0];
				if (currentPartitionDesc.getCount() > checkpointReadCount) {
					// Seek to the next record from ${checkpointReadCount}.
					toReadSegments.add(seekToNewPosition(currentPartitionDesc, checkpointReadCount));
				}
			} else {
				// Segments are ordered by string comparison of partition names: later ones are
				// kept whole, the checkpoint's own segment is trimmed, earlier ones are dropped as
				// read. For example, with checkpoint ("p=2", 10), p=1 is dropped, p=2 with 40 rows
				// keeps its last 30, and p=3 is kept whole.
				for (ODPSPartitionSegmentDownloadDesc currentPartitionDesc : odpsInputSplit.getPartitions()) {
					if (currentPartitionDesc.getPartition().compareTo(checkpointPartitionName) > 0) {
						toReadSegments.add(currentPartitionDesc);
					} else if (
							currentPartitionDesc.getPartition().compareTo(checkpointPartitionName) == 0
									&& currentPartitionDesc.getCount() > checkpointReadCount) {
						// Seek to the next record from ${checkpointReadCount}.
						toReadSegments.add(seekToNewPosition(currentPartitionDesc, checkpointReadCount));
					}
				}
			}
			// The split number is kept, so only the segment list changes.
			odpsInputSplit = new ODPSInputSplit(
					odpsInputSplit.getSplitNumber(),
					toReadSegments.toArray(new ODPSPartitionSegmentDownloadDesc[toReadSegments.size()]));

			// Recreate the reader.
			reader.close();
			// Built with the same arguments as in open, so the new reader differs only in the
			// trimmed split.
			reader = new ODPSInputSplitReader(
					odpsInputSplit,
					selectedColumns,
					tableTunnel,
					odpsConf.getProject(),
					tableName,
					compressOption,
					sleepTimeMs,
					retryTimes);
		}
	}

	@Override
	public Tuple2<String, Long> getProgress() throws IOException {
		// A null segment from the inner reader maps to a null partition name, which seek then
		// handles as the non-partitioned case.
		Tuple2<ODPSPartitionSegmentDownloadDesc, Long> progress = reader.getProgress();
		return new Tuple2<>(progress.f0 == null ? null : progress.f0.getPartition(), progress.f1);
	}

	@Override
	public boolean isHeartBeat() {
		return false;
	}

	/**
	 * @param currentPartitionDesc the previous partition
	 * @param checkpointReadCount  the read count to checkpoint
	 * @return The partition desc to consume.
	 */
	protected static ODPSPartitionSegmentDownloadDesc seekToNewPosition(
			ODPSPartitionSegmentDownloadDesc currentPartitionDesc,
			long checkpointReadCount) {
		// The checkpoint count must be strictly below the segment count. For example, start 100,
		// count 50 and checkpoint 20 give start 120, count 30, with the same partition and
		// download session.
		Preconditions.checkState(currentPartitionDesc.getCount() - checkpointReadCount > 0);
		return new ODPSPartitionSegmentDownloadDesc(
				currentPartitionDesc.getPartition(),
				currentPartitionDesc.getStart() + checkpointReadCount,
				currentPartitionDesc.getCount() - checkpointReadCount,
				currentPartitionDesc.getDownloadSessionID());
	}

	@Override
	public long getDelay() {
		// TODO, fix it.
		return 0;
	}

	@Override
	public long getFetchedDelay() {
		// TODO, fix it.
		return 0;
	}

	public ODPSInputSplitReader getReader() {
		return reader;
	}
}
