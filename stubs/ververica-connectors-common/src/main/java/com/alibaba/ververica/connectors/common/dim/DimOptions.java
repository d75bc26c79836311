/* Stand-in for the connector library's lookup (dimension) table cache options. */
package com.alibaba.ververica.connectors.common.dim;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Cache options of lookup tables. Keys are lower case. */
public class DimOptions {

	public static final ConfigOption<Long> MAX_CACHE_SIZE =
			ConfigOptions.key("cachesize").longType().defaultValue(100000L);

	public static final ConfigOption<Long> MAX_ROW_COUNT =
			ConfigOptions.key("maxrowcount").longType().defaultValue(100000L);

	public static final ConfigOption<String> CACHE_TYPE =
			ConfigOptions.key("cache").stringType().defaultValue("ALL");

	public static final ConfigOption<Long> CACHE_TTL =
			ConfigOptions.key("cachettlms").longType().defaultValue(Long.MAX_VALUE);

	public static final ConfigOption<Boolean> BINARY_CACHE_OPTION =
			ConfigOptions.key("cachebinary").booleanType().defaultValue(false);

	/**
	 * Parses "HH:mm->HH:mm" ranges separated by commas into (start, end) milliseconds of the day,
	 * the times of day at which the cache is not reloaded. Null or empty gives no range.
	 */
	public static List<Tuple2<Long, Long>> parseTimeRangeBlacklist(String blacklist) {
		List<Tuple2<Long, Long>> ranges = new ArrayList<>();
		if (blacklist == null || blacklist.trim().isEmpty()) {
			return ranges;
		}
		for (String range : blacklist.split(",")) {
			String[] ends = range.split("->");
			if (ends.length != 2) {
				throw new IllegalArgumentException("Invalid time range '" + range + "', expected HH:mm->HH:mm");
			}
			ranges.add(Tuple2.of(msOfDay(ends[0]), msOfDay(ends[1])));
		}
		return ranges;
	}

	private static long msOfDay(String time) {
		String[] hm = time.trim().split(":");
		return (Long.parseLong(hm[0].trim()) * 60 + Long.parseLong(hm[1].trim())) * 60_000L;
	}
}
