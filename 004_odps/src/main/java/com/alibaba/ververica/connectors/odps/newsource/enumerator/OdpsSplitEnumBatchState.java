/*
 * Holds the batch-mode enumerator checkpoint as an outer list of split lists. The inherited
 * pending splits and the pending and finished partitions stay empty, and the offset stays at 0.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * A OdpsSplitEnumBatchState contains the runtime split enumeration state for
 * {@link StaticOdpsSplitEnumerator} in batch runtime mode.
 */
public class OdpsSplitEnumBatchState extends OdpsSplitEnumState {

	private final ArrayList<LinkedList<OdpsSourceSplit>> batchAssignedSplits;

	public OdpsSplitEnumBatchState(ArrayList<LinkedList<OdpsSourceSplit>> batchAssignedSplits) {
		super(new LinkedList<>(), new LinkedList<>(), new HashSet<>(), 0L);
		// The given list is kept by reference, not copied.
		this.batchAssignedSplits = batchAssignedSplits;
	}

	public ArrayList<LinkedList<OdpsSourceSplit>> getBatchAssignedSplits() {
		return this.batchAssignedSplits;
	}
}
