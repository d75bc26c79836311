/*
 * Builds a Flink source that reads ODPS table rows as RowData, in either a bounded mode or a
 * continuously discovering mode, chosen by whether a start partition is given. The constructor
 * fixes all settings. createReader hands them to a reader that can build a split reader on demand
 * and to an emitter for the selected columns. createEnumerator and restoreEnumerator both go
 * through createOdpsSplitEnumerator, which picks a static or a continuous enumerator and passes
 * checkpointed state when restoring. The batch runtime flag also picks the enumerator checkpoint
 * serializer, so it must match the state type that the enumerator snapshots.
 */
package com.alibaba.ververica.connectors.odps.newsource;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.ContinuousOdpsSplitEnumerator;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.OdpsSplitEnumBatchStateSerializer;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.OdpsSplitEnumState;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.OdpsSplitEnumStateSerializer;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.StaticOdpsSplitEnumerator;
import com.alibaba.ververica.connectors.odps.newsource.reader.OdpsRecordEmitter;
import com.alibaba.ververica.connectors.odps.newsource.reader.OdpsSourceReader;
import com.alibaba.ververica.connectors.odps.newsource.reader.OdpsSourceSplitReader;
import com.alibaba.ververica.connectors.odps.newsource.reader.RichOdpsRecords;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitSerializer;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.table.data.RowData;

/** ODPS table source. */
public class OdpsSource
		implements Source<RowData, OdpsSourceSplit, OdpsSplitEnumState>, ResultTypeQueryable<RowData> {

	private static final long serialVersionUID = 1L;

	// ------ properties -------
	private final OdpsConf odpsConf;
	private final String odpsTable;
	private final String startPartition;
	private final List<String> prunedPartitions;
	private final TypeInformation<RowData> producedTypeInfo;
	private final ODPSColumn[] selectedColumns;  // selected columns to be read
	private final OdpsCompressOption compressOption;
	private final long fetchCount;
	private final long discoveryIntervalInMs;
	private final long retryTimes;
	private final long sleepTimesMs;
	/**
	 * Controls both the static enumerator's batch behaviour and which enumerator checkpoint
	 * serializer is returned; the continuous enumerator never receives it.
	 */
	private final boolean isBatchRuntimeMode;

	public OdpsSource(
			OdpsConf odpsConf,
			boolean isPartitionedTable,
			String odpsTable,
			String startPartition,
			List<String> prunedPartitions,
			ODPSColumn[] selectedColumns,
			OdpsCompressOption compressOption,
			TypeInformation<RowData> producedTypeInfo,
			long fetchCount,
			long discoveryIntervalInMs,
			long retryTimes,
			long sleepTimesMs,
			boolean isBatchRuntimeMode
	) {
		this.odpsConf = odpsConf;
		this.odpsTable = odpsTable;
		this.startPartition = startPartition;
		// For a non-partitioned table the caller's list is ignored and replaced by a one-element
		// list, so the enumerator always gets exactly one entry to read.
		if (isPartitionedTable) {
			this.prunedPartitions = prunedPartitions;
		} else {
			this.prunedPartitions = Collections.singletonList("");
		}
		this.producedTypeInfo = producedTypeInfo;
		this.selectedColumns = selectedColumns;
		this.compressOption = compressOption;
		this.fetchCount = fetchCount;
		this.discoveryIntervalInMs = discoveryIntervalInMs;
		this.retryTimes = retryTimes;
		this.sleepTimesMs = sleepTimesMs;
		this.isBatchRuntimeMode = isBatchRuntimeMode;
	}

	/**
	 * StringUtils.isEmpty treats both null and "" as unset, so either yields BOUNDED; any other
	 * value, even whitespace, yields CONTINUOUS_UNBOUNDED. createOdpsSplitEnumerator uses the same
	 * test, which keeps the reported boundedness and the enumerator kind in step.
	 */
	@Override
	public Boundedness getBoundedness() {
		// bounded if the startPartition is not set
		if (StringUtils.isEmpty(startPartition)) {
			return Boundedness.BOUNDED;
		}
		return Boundedness.CONTINUOUS_UNBOUNDED;
	}

	@Override
	public SourceReader<RowData, OdpsSourceSplit> createReader(SourceReaderContext context) throws Exception {
		// A supplier rather than a single instance lets the reader create a fresh
		// OdpsSourceSplitReader whenever it needs one. Each instance gets the same captured
		// settings, including the retry count, the sleep between retries and the fetch count.
		Supplier<SplitReader<RichOdpsRecords, OdpsSourceSplit>> splitReaderSupplier = () -> new OdpsSourceSplitReader(
				odpsConf,
				odpsTable,
				selectedColumns,
				compressOption,
				retryTimes,
				sleepTimesMs,
				fetchCount);
		// The emitter is built once per reader, from the selected columns and this subtask's
		// metric group.
		OdpsRecordEmitter odpsRecordEmitter = new OdpsRecordEmitter(selectedColumns, context.metricGroup());
		Configuration config = context.getConfiguration();
		return new OdpsSourceReader(splitReaderSupplier, odpsRecordEmitter, config, context);
	}

	@Override
	public SplitEnumerator<OdpsSourceSplit, OdpsSplitEnumState> createEnumerator(
			SplitEnumeratorContext<OdpsSourceSplit> context) throws Exception {
		// Passing null state makes createOdpsSplitEnumerator use the stateless constructors.
		return createOdpsSplitEnumerator(
				context,
				odpsConf,
				odpsTable,
				startPartition,
				prunedPartitions,
				discoveryIntervalInMs,
				null);
	}

	@Override
	public SplitEnumerator<OdpsSourceSplit, OdpsSplitEnumState> restoreEnumerator(
			SplitEnumeratorContext<OdpsSourceSplit> context,
			OdpsSplitEnumState odpsSplitEnumState) throws Exception {

		// restore split enum state
		return createOdpsSplitEnumerator(
				context,
				odpsConf,
				odpsTable,
				startPartition,
				prunedPartitions,
				discoveryIntervalInMs,
				odpsSplitEnumState);
	}

	/**
	 * Picks one of four constructors: bounded or continuous by the same isEmpty test as
	 * getBoundedness, then with or without restored state. For example, a null startPartition with
	 * non-null state yields a StaticOdpsSplitEnumerator restored from that state. A set
	 * startPartition with null state yields a fresh ContinuousOdpsSplitEnumerator that lists
	 * partitions every discoveryIntervalInMs. prunedPartitions and the batch flag reach only the
	 * static enumerator.
	 */
	private SplitEnumerator<OdpsSourceSplit, OdpsSplitEnumState> createOdpsSplitEnumerator(
			SplitEnumeratorContext<OdpsSourceSplit> context,
			OdpsConf odpsConf,
			String odpsTable,
			String startPartition,
			List<String> prunedPartitions,
			long discoveryIntervalInMs,
			@Nullable OdpsSplitEnumState state) {

		boolean isBounded = StringUtils.isEmpty(startPartition);
		if (isBounded) {
			return state == null
					? new StaticOdpsSplitEnumerator(context, odpsConf, odpsTable, prunedPartitions, isBatchRuntimeMode)
					: new StaticOdpsSplitEnumerator(context, odpsConf, odpsTable, prunedPartitions, state, isBatchRuntimeMode);
		} else {
			return state == null
					? new ContinuousOdpsSplitEnumerator(context, odpsConf, odpsTable, startPartition, discoveryIntervalInMs)
					: new ContinuousOdpsSplitEnumerator(context, odpsConf, odpsTable, startPartition, discoveryIntervalInMs, state);
		}
	}

	@Override
	public SimpleVersionedSerializer<OdpsSourceSplit> getSplitSerializer() {
		return new OdpsSourceSplitSerializer();
	}

	@Override
	public SimpleVersionedSerializer<OdpsSplitEnumState> getEnumeratorCheckpointSerializer() {
		// In batch mode the serializer casts every state to OdpsSplitEnumBatchState, so only that
		// subclass can be checkpointed. Otherwise the general serializer writes the pending
		// splits, the partitions and the offset.
		return isBatchRuntimeMode ?
				new OdpsSplitEnumBatchStateSerializer() :
				new OdpsSplitEnumStateSerializer();
	}

	@Override
	public TypeInformation<RowData> getProducedType() {
		return producedTypeInfo;
	}
}
