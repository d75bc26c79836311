/* Stand-in for the connector library's source helpers. */
package com.alibaba.ververica.connectors.common.source;

import org.apache.flink.api.java.tuple.Tuple2;

/** Source helpers. */
public class SourceUtils {

	/**
	 * Cuts count records into totalSplits contiguous ranges (the first ones one record longer) and
	 * returns (start, length) of range splitNumber, or null when that range is empty.
	 */
	public static Tuple2<Long, Long> rangeAssign(String name, int totalSplits, int splitNumber, long count) {
		long base = count / totalSplits;
		long rest = count % totalSplits;
		long length = base + (splitNumber < rest ? 1 : 0);
		if (length <= 0) {
			return null;
		}
		long start = base * splitNumber + Math.min(splitNumber, rest);
		return Tuple2.of(start, length);
	}
}
