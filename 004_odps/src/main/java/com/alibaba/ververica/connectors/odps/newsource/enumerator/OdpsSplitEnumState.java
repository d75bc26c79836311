/*
 * Carries the enumerator checkpoint: queued split states, queued and finished partition names, and
 * an offset. The constructor stores the given collections as they are, and the getters return the
 * same references. A change made through a getter therefore changes this state, and a change to
 * the original collections shows up here.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitState;

import java.util.Queue;
import java.util.Set;

/** An OdpsSplitEnumState contains the runtime split enumeration state. */
public class OdpsSplitEnumState {

	private Queue<OdpsSourceSplitState> pendingSplits;
	private Queue<String> pendingPartitions;
	private Set<String> finishedPartitions;
	private long currentOffset;

	public OdpsSplitEnumState(
			Queue<OdpsSourceSplitState> pendingSplits,
			Queue<String> pendingPartitions,
			Set<String> finishedPartitions,
			long currentOffset) {
		this.pendingSplits = pendingSplits;
		this.pendingPartitions = pendingPartitions;
		this.finishedPartitions = finishedPartitions;
		this.currentOffset = currentOffset;
	}

	public Queue<String> getPendingPartitions() {
		return pendingPartitions;
	}

	public Set<String> getFinishedPartitions() {
		return finishedPartitions;
	}

	public Queue<OdpsSourceSplitState> getPendingSplits() {
		return pendingSplits;
	}

	public long getCurrentOffset() {
		return currentOffset;
	}
}
