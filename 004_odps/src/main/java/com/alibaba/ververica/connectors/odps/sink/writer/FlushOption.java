/*
 * Serializable holder of batch size, flush interval and retry settings. The constructor rejects a
 * batch size, retry count or retry interval that is zero or negative, but allows any flush
 * interval. OdpsWriter.open schedules periodic flushing only when the interval is positive.
 */
package com.alibaba.ververica.connectors.odps.sink.writer;

import java.io.Serializable;

import org.apache.flink.util.Preconditions;

/**
 * Parameters of flush.
 */
public class FlushOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long maxBatchSize;

	/**
	 * Milliseconds; OdpsWriter uses it as both the initial delay and the period.
	 */
	private final long flushInterval;

	private final long flushRetryCount;

	/**
	 * Milliseconds; turned into whole seconds for the tunnel retry strategy, so 2500 becomes 2.
	 */
	private final long flushRetryInterval;

	public FlushOption(
		long maxBatchSize,
		long flushInterval,
		long flushRetryCount,
		long flushRetryInterval) {
		Preconditions.checkArgument(maxBatchSize > 0, "maxBatchSize must be positive number");
		Preconditions.checkArgument(flushRetryCount > 0, "flushRetryCount must be positive number");
		Preconditions.checkArgument(flushRetryInterval > 0, "flushRetryInterval must be positive number");
		this.maxBatchSize = maxBatchSize;
		this.flushInterval = flushInterval;
		this.flushRetryCount = flushRetryCount;
		this.flushRetryInterval = flushRetryInterval;
	}

	public long getMaxBatchSize() {
		return maxBatchSize;
	}

	public long getFlushInterval() {
		return flushInterval;
	}

	public long getFlushRetryCount() {
		return flushRetryCount;
	}

	public long getFlushRetryInterval() {
		return flushRetryInterval;
	}
}
