/* Stand-in for the connector library's lookup cache settings. */
package com.alibaba.ververica.connectors.common.dim.cache;

import java.io.Serializable;
import java.util.List;

import org.apache.flink.api.java.tuple.Tuple2;

/** A cache strategy, the times of day it must not reload, and a row limit (-1: none). */
public class CacheConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CacheStrategy cacheStrategy;
	private final List<Tuple2<Long, Long>> timeRangeBlacklist;
	private final long maxRows;

	public CacheConfig(CacheStrategy cacheStrategy, List<Tuple2<Long, Long>> timeRangeBlacklist, long maxRows) {
		this.cacheStrategy = cacheStrategy;
		this.timeRangeBlacklist = timeRangeBlacklist;
		this.maxRows = maxRows;
	}

	public CacheStrategy getCacheStrategy() {
		return cacheStrategy;
	}

	public List<Tuple2<Long, Long>> getTimeRangeBlacklist() {
		return timeRangeBlacklist;
	}
}
