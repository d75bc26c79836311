package com.aliyun.odps.xlib.statistics;

/**
 * The 101 percentiles (0%..100%) of a column, with the quartiles and extremes picked from them.
 * Items are Double, Long or Date, after the column's type.
 */
public class Percentile {
	public Class dataType;
	/**
	 * Index p holds the p-th percentile; slots never filled stay null.
	 */
	public Object[] items = new Object[101];
	public Object min;
	public Object Q1;
	public Object median;
	public Object Q3;
	public Object max;

	public Percentile(Class dataType) {
		this.dataType = dataType;
	}

	/** The p-th percentile, p in 0..100. */
	public Object getPercentile(int p) {
		// Throws ArrayIndexOutOfBoundsException for p outside 0..100.
		return items[p];
	}

	@Override
	public String toString() {
		return "min: " + min + ", Q1: " + Q1 + ", median: " + median + ", Q3: " + Q3 + ", max: " + max;
	}
}
