package com.aliyun.odps.xlib.statistics;

/**
 * Equal-width buckets [start + k*step, start + (k+1)*step) over a value range: the step is a
 * round number (1, 2 or 5 times a power of ten) chosen so that at most the requested number of
 * buckets cover the range.
 */
public class Interval {
	public double start;
	public double step;
	private int n;

	Interval(double start, double step, int n) {
		this.start = start;
		this.step = step;
		this.n = n;
	}

	public static Interval findInterval(double min, double max, int maxCount) {
		double width = max - min;
		// An empty, inverted or non-finite range gets one bucket of width 1 starting at
		// floor(min).
		if (width <= 0 || Double.isNaN(width) || Double.isInfinite(width)) {
			double step = 1.0;
			return new Interval(Math.floor(min), step, 1);
		}
		// Start from the power of ten not above width / maxCount, then try 1, 2, 5 and 10 times
		// it. Example: range 0..37 with maxCount 10 gives step 5, start 0 and 8 buckets.
		double step = Math.pow(10, Math.floor(Math.log10(width / maxCount)));
		double[] factors = {1, 2, 5, 10};
		for (double f : factors) {
			double s = step * f;
			double start = Math.floor(min / s) * s;
			// The + 1 bucket holds max itself, so a max lying on a bound opens a new bucket.
			int n = (int) Math.floor((max - start) / s) + 1;
			if (n <= maxCount) {
				return new Interval(start, s, n);
			}
		}
		step *= 10;
		double start = Math.floor(min / step) * step;
		return new Interval(start, step, (int) Math.floor((max - start) / step) + 1);
	}

	public int NumIntervals() {
		return n;
	}

	/** Index of the bucket holding v, clamped to the first and last bucket. */
	public int Position(double v) {
		int i = (int) Math.floor((v - start) / step);
		// Values below start or past the last bucket fall into the edge buckets.
		return Math.max(0, Math.min(n - 1, i));
	}
}
