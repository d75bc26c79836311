/*
 * Wraps a split with a read cursor that starts at the split's start offset and moves one record
 * per advanceCursor call. getStartOffset and getSplitLength use the cursor, so this object, passed
 * where an OdpsSourceSplit is expected, describes only the unread rest. For example, range 100 to
 * 150 with the cursor at 120 reports start 120 and length 30, and toSourceSplit captures that as a
 * plain split.
 */
package com.alibaba.ververica.connectors.odps.newsource.split;

import java.util.Objects;

/**
 * This is a mutable state of a {@link OdpsSourceSplit}.
 * It holds the current cursor for the split.
 */
public class OdpsSourceSplitState extends OdpsSourceSplit {

	private long currentOffset;

	public OdpsSourceSplitState(OdpsSourceSplit sourceSplit) {
		super(sourceSplit.splitId(),
				sourceSplit.getStartOffset(),
				sourceSplit.getEndOffset(),
				sourceSplit.getSessionId());
		this.currentOffset = sourceSplit.getStartOffset();
	}

	/**
	 * return the current offset of current cursor.
	 */
	@Override
	public long getStartOffset() {
		return currentOffset;
	}

	/**
	 * return the split length from current offset.
	 */
	@Override
	public long getSplitLength() {
		return this.getEndOffset() - this.currentOffset;
	}

	public OdpsSourceSplit toSourceSplit() {
		return new OdpsSourceSplit(splitId(), getStartOffset(), getEndOffset(), getSessionId());
	}

	public void setCurrentOffset(long currentOffset) {
		this.currentOffset = currentOffset;
	}

	public void advanceCursor() {
		this.currentOffset++;
	}

	public boolean isFinished() {
		// The split counts as finished only when the cursor equals the end offset exactly.
		return currentOffset == getEndOffset();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		OdpsSourceSplitState that = (OdpsSourceSplitState) o;
		// Compares the cursor rather than the original start offset, which this object no longer
		// exposes.
		return Objects.equals(splitId(), that.splitId()) &&
				currentOffset == that.currentOffset &&
				this.getEndOffset() == that.getEndOffset() &&
				Objects.equals(this.getSessionId(), that.getSessionId());
	}

	@Override
	public int hashCode() {
		return Objects.hash(currentOffset, getEndOffset(), splitId(), getSessionId());
	}
}
