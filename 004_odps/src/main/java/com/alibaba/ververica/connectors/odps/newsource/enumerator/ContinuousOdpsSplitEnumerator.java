/*
 * Drives an unbounded read by listing table partitions on a fixed schedule and handing splits to
 * readers that ask for them. start schedules discoverPartitions to run at once and then every
 * discoveryIntervalInMs. Each result goes to processDiscoveredPartition, which queues new names in
 * the inherited pendingPartitions and calls assignSplits. Reader requests enter
 * readersAwaitingSplit through handleSplitRequest and are served by the same assignSplits. A
 * request is therefore answered at once if a split exists, or else waits for a later discovery or
 * request.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ContinuousOdpsSplitEnumerator periodically discovers new partitions and assigns
 * {@link OdpsSourceSplit}s to the {@link org.apache.flink.api.connector.source.SourceReader}s
 * waiting for a split.
 */
public class ContinuousOdpsSplitEnumerator extends OdpsSplitEnumeratorBase {

	private static final Logger LOGGER = LoggerFactory.getLogger(ContinuousOdpsSplitEnumerator.class);
	private final String startPartition;
	private final long discoveryIntervalInMs;

	public ContinuousOdpsSplitEnumerator(
			SplitEnumeratorContext<OdpsSourceSplit> context,
			OdpsConf odpsConf,
			String odpsTable,
			String startPartition,
			long discoveryIntervalMs) {
		super(context, odpsConf, odpsTable);
		this.startPartition = startPartition;
		this.discoveryIntervalInMs = discoveryIntervalMs;
	}

	public ContinuousOdpsSplitEnumerator(
			SplitEnumeratorContext<OdpsSourceSplit> context,
			OdpsConf odpsConf,
			String odpsTable,
			String startPartition,
			long discoveryIntervalMs,
			OdpsSplitEnumState enumState) {
		super(context, odpsConf, odpsTable, enumState);
		this.startPartition = startPartition;
		this.discoveryIntervalInMs = discoveryIntervalMs;
	}

	@Override
	public void start() {
		LOGGER.info(
				"Starting the OdpsSplitEnumerator in streaming runtime mode from start partition: {} "
						+ "with periodic partition discovery interval of {}ms.", startPartition, discoveryIntervalInMs);
		// The initial delay is 0 and the period is discoveryIntervalInMs. Flink runs the callable
		// on a worker thread and the handler on the coordinator thread.
		context.callAsync(this::discoverPartitions, this::processDiscoveredPartition, 0, discoveryIntervalInMs);
	}

	private List<String> discoverPartitions() throws Exception {
		List<String> allPartitions = OdpsMetadataProvider.getAllPartitions(
				odpsConf, odpsTable, Collections.emptyList(), false, true);
		// Partitions already pending or finished are dropped, so each is queued only once. The
		// rest are kept if they sort at or after startPartition, compared as plain lowercased
		// strings. With startPartition "pt=5", "PT=7" is kept and "pt=3" is dropped. "pt=10" is
		// also dropped, because '1' sorts before '5'.
		return allPartitions.stream()
				.filter(p -> !pendingPartitions.contains(p) && !finishedPartitions.contains(p))
				.filter(p -> p.toLowerCase().compareTo(startPartition.toLowerCase()) >= 0)
				.collect(Collectors.toList());
	}

	private void processDiscoveredPartition(List<String> partitions, Throwable t) {
		// On a listing failure nothing is queued and no splits are assigned in this round.
		if (t != null) {
			LOGGER.error("Failed to list partitions.", t);
			return;
		}

		pendingPartitions.addAll(partitions);
		assignSplits();
	}

	private void assignSplits() {
		Iterator<Integer> readerIterator = readersAwaitingSplit.iterator();
		while (readerIterator.hasNext()) {
			Integer reader = readerIterator.next();
			// Readers that went away after asking are removed instead of being given a split.
			if (!context.registeredReaders().containsKey(reader)) {
				readerIterator.remove();
				continue;
			}

			// try to assign a new split to a reader
			OdpsSourceSplit split = nextSplit();
			// When no split is available, this reader and any after it stay in
			// readersAwaitingSplit and are served on a later discovery or request.
			if (split == null) {
				break;
			}

			context.assignSplit(split, reader);
			readerIterator.remove();
		}
	}

	@Override
	public void handleSplitRequest(int subtaskId, @Nullable String hostname) {
		if (!context.registeredReaders().containsKey(subtaskId)) {
			// reader failed between sending the request and now. skip this request.
			return;
		}
		readersAwaitingSplit.add(subtaskId);
		assignSplits();
	}
}
