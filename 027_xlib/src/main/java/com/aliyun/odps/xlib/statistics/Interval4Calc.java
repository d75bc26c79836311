/*
 * Turns bucket data into display buckets. Each public overload converts its input to an array of
 * bucket edges, one more than the buckets, and calls the private display. That method trims the
 * edges to the requested bounds and groups a fixed number of consecutive source buckets into each
 * display bucket. It then builds labels, summed counts and, for a calculator, merged measure
 * calculators.
 */
package com.aliyun.odps.xlib.statistics;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Chooses the buckets to display: those of a calculator, or of break points with their counts,
 * that lie between a left and a right bound (null: the whole range), merged into at most the
 * requested number of display buckets of equal width in source buckets.
 */
public class Interval4Calc {

	public static final SimpleDateFormat myformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static Interval4Display display(String left, String right, SimpleDateFormat fmt, int nDisplay,
			IntervalCalculator ic) throws Exception {
		int n = ic.count.length;
		double[] bounds = new double[n + 1];
		for (int i = 0; i <= n; i++) {
			// Builds the edges from the calculator's start and step; count.length buckets need
			// count.length + 1 edges.
			bounds[i] = ic.start + i * ic.step;
		}
		return display(left, right, nDisplay, ic.dataType, bounds, ic.count, ic.mcs, ic);
	}

	/** items are the left bounds of consecutive buckets; the last bucket is as wide as the one before. */
	public static Interval4Display display(String left, String right, SimpleDateFormat fmt, int nDisplay,
			double[] items, long[] fre) throws Exception {
		return display(left, right, nDisplay, Double.class, bounds(items), fre, null, null);
	}

	public static Interval4Display display(String left, String right, SimpleDateFormat fmt, int nDisplay,
			Class dataType, long[] items, long[] fre) throws Exception {
		double[] d = new double[items.length];
		for (int i = 0; i < items.length; i++) {
			d[i] = items[i];
		}
		return display(left, right, nDisplay, dataType, bounds(d), fre, null, null);
	}

	private static double[] bounds(double[] items) {
		if (items.length == 0) {
			return new double[] {0};
		}
		double[] b = new double[items.length + 1];
		System.arraycopy(items, 0, b, 0, items.length);
		// Items 0, 10, 20 give edges 0, 10, 20, 30; a single item gets width 1, and no items leave
		// the single edge 0, hence no buckets.
		double w = items.length > 1 ? items[items.length - 1] - items[items.length - 2] : 1;
		b[items.length] = items[items.length - 1] + w;
		return b;
	}

	private static double parse(String s, Class dataType) throws Exception {
		if (dataType == Date.class) {
			try {
				return Long.parseLong(s.trim());
			} catch (NumberFormatException e) {
				// A non-numeric date is read with the leading part of myformat as long as the
				// text, so a 10-character value is parsed as yyyy-MM-dd.
				return new SimpleDateFormat(myformat.toPattern().substring(0, s.trim().length())).parse(s.trim()).getTime();
			}
		}
		return Double.parseDouble(s.trim());
	}

	private static Interval4Display display(String left, String right, int nDisplay, Class dataType,
			double[] bounds, long[] count, MeasureCalculator[][] mcs, IntervalCalculator fmt) throws Exception {
		int nb = bounds.length - 1;
		double lo = left == null ? bounds[0] : parse(left, dataType);
		double hi = right == null ? bounds[nb] : parse(right, dataType);
		int first = 0;
		// Skips buckets lying wholly at or below lo, never moving past the last bucket.
		while (first < nb - 1 && bounds[first + 1] <= lo) {
			first++;
		}
		int last = nb - 1;
		// Drops buckets that start at or above hi, never going below first.
		while (last > first && bounds[last] >= hi) {
			last--;
		}
		int m = Math.max(0, last - first + 1);
		// Example: edges 0..10 (10 buckets), no bounds and nDisplay 4 give m = 10, per =
		// ceil(10/4) = 3, n = 4 and groups 0-3, 3-6, 6-9, 9-10; for Double data the tags are 0.0,
		// 3.0, 6.0, 9.0, 10.0 and the step is 3.0.
		int per = Math.max(1, (int) Math.ceil(m / (double) Math.max(1, nDisplay)));
		Interval4Display d = new Interval4Display();
		// Only input without buckets gives m = 0, which leaves no display buckets, a single tag
		// and step "0".
		d.n = m == 0 ? 0 : (m + per - 1) / per;
		d.tags = new String[d.n + 1];
		d.count = new long[d.n];
		// mcs is indexed [bucket][column]; each display bucket gets new calculators fed from its
		// source buckets.
		int nCol = mcs == null || mcs.length == 0 ? 0 : mcs[0].length;
		d.mcs = mcs == null ? null : new MeasureCalculator[d.n][nCol];
		for (int k = 0; k < d.n; k++) {
			int from = first + k * per;
			int to = Math.min(last + 1, from + per);
			d.tags[k] = tag(bounds[from], dataType, fmt);
			for (int i = from; i < to; i++) {
				d.count[k] += count[i];
			}
			for (int j = 0; j < nCol; j++) {
				d.mcs[k][j] = new MeasureCalculator();
				for (int i = from; i < to; i++) {
					d.mcs[k][j].calculate(mcs[i][j]);
				}
			}
		}
		d.tags[d.n] = tag(bounds[Math.min(nb, first + d.n * per)], dataType, fmt);
		// The width of one full display bucket; a date width is printed as a plain whole number
		// rather than as a date.
		d.step = m == 0 ? "0" : tag((bounds[first + Math.min(per, m)] - bounds[first]), dataType == Date.class ? Long.class : dataType, fmt);
		return d;
	}

	private static String tag(double v, Class dataType, IntervalCalculator fmt) {
		if (dataType == Date.class) {
			return myformat.format(new Date(Math.round(v)));
		}
		if (dataType == Long.class) {
			return Long.toString(Math.round(v));
		}
		return Double.toString(v);
	}
}
