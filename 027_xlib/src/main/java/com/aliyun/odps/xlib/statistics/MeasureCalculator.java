package com.aliyun.odps.xlib.statistics;

/**
 * Running count, sums of powers and extremes of a stream of numbers; several calculators can be
 * merged, and getFinalResult turns them into a column summary.
 */
public class MeasureCalculator {
	public long count = 0;
	public double sum = 0;
	public double sum2 = 0;
	public double sum3 = 0;
	public double sum4 = 0;
	/**
	 * Starting at the infinities lets the first value replace both extremes; an empty calculator
	 * keeps them, and getFinalResult reports NaN instead.
	 */
	public double min = Double.POSITIVE_INFINITY;
	public double max = Double.NEGATIVE_INFINITY;

	public void calculate(double d) {
		count++;
		double d2 = d * d;
		sum += d;
		sum2 += d2;
		sum3 += d2 * d;
		sum4 += d2 * d2;
		min = Math.min(min, d);
		max = Math.max(max, d);
	}

	/** Adds what another calculator has seen. */
	public void calculate(MeasureCalculator other) {
		count += other.count;
		sum += other.sum;
		sum2 += other.sum2;
		sum3 += other.sum3;
		sum4 += other.sum4;
		min = Math.min(min, other.min);
		max = Math.max(max, other.max);
	}

	public SummaryResultCol getFinalResult() {
		SummaryResultCol src = new SummaryResultCol();
		// Type 'D' takes the extremes as double bits; the count serves as total too, since
		// missing, NaN and infinite values are never counted here.
		src.init('D', count, count, 0, 0, 0, 0, sum, sum2, sum3, sum4,
				Double.doubleToLongBits(count == 0 ? Double.NaN : min),
				Double.doubleToLongBits(count == 0 ? Double.NaN : max));
		return src;
	}
}
