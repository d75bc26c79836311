package com.aliyun.odps.xlib.statistics;

/**
 * Buckets as shown in a histogram: n buckets, their n + 1 bounds as text, the step as text, the
 * count of each bucket and, when measured, the per-column measures of each bucket.
 */
public class Interval4Display {
	public int n;
	/**
	 * tags[k] is the left bound of bucket k; tags[n] is the right bound of the last bucket.
	 */
	public String[] tags;
	public String step;
	public long[] count;
	/**
	 * Null when no measures were taken.
	 */
	public MeasureCalculator[][] mcs;
}
