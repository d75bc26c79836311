/*
 * Immutable value for one unit of source work. Its id is the partition spec string itself, so the
 * reader's session cache and finished-split reports are keyed by partition. Equality and hashing
 * cover all four fields.
 */
package com.alibaba.ververica.connectors.odps.newsource.split;

import java.io.Serializable;
import java.util.Objects;

import org.apache.flink.api.connector.source.SourceSplit;

/**
 * A {@link org.apache.flink.api.connector.source.SourceSplit} implementation for Odps.
 *
 * <p>A split covers the record range [startOffset, endOffset) of a table or partition spec,
 * read within the given download session.
 */
public class OdpsSourceSplit implements SourceSplit, Serializable {

	private static final long serialVersionUID = 1L;

	private final String partitionSpec;

	private final long startOffset;

	private final long endOffset;

	private final String sessionId;

	public OdpsSourceSplit(String partitionSpec, long offset, long endOffset, String sessionId) {
		this.partitionSpec = partitionSpec;
		this.startOffset = offset;
		this.endOffset = endOffset;
		this.sessionId = sessionId;
	}

	@Override
	public String splitId() {
		return partitionSpec;
	}

	public long getStartOffset() {
		return startOffset;
	}

	public long getEndOffset() {
		return endOffset;
	}

	/**
	 * Number of records in the range, e.g. startOffset 100 and endOffset 150 give 50; the reader
	 * passes this as the record count when opening.
	 */
	public long getSplitLength() {
		return endOffset - startOffset;
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("OdpsSourceSplit{");
		sb.append("partitionSpec='").append(partitionSpec).append('\'');
		sb.append(", startOffset=").append(startOffset);
		sb.append(", endOffset=").append(endOffset);
		sb.append(", sessionId=").append(sessionId);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		OdpsSourceSplit that = (OdpsSourceSplit) o;
		// The fields are read directly, not through the getters that OdpsSourceSplitState
		// overrides, and the getClass check keeps a split and a state object from ever comparing
		// equal.
		return startOffset == that.startOffset &&
				endOffset == that.endOffset &&
				Objects.equals(partitionSpec, that.partitionSpec) && Objects.equals(sessionId, that.sessionId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(partitionSpec, startOffset, endOffset, sessionId);
	}
}
