package com.aliyun.odps.xlib.statistics;

import java.util.Date;

/**
 * Equal-width histogram of a column: bucket i is [start + i*step, start + (i+1)*step) and holds
 * count[i] values; optionally, per bucket and per measured column, a MeasureCalculator of the
 * values of other columns in the rows that fall into it. Long and Date columns use whole-number
 * starts and steps (milliseconds for dates).
 */
public class IntervalCalculator implements Cloneable {
	Class dataType = Double.class;
	double start;
	double step;
	long[] count;
	MeasureCalculator[][] mcs;
	int colNum;
	/**
	 * In create this is the bucket limit passed to Interval.findInterval.
	 */
	int magnitude;
	/** Result table and partition of the server job that computed the buckets. */
	String resultTableName;
	String resultPartition;

	public IntervalCalculator(double start, double step, long[] count) {
		this.start = start;
		this.step = step;
		this.count = count;
	}

	public IntervalCalculator(double start, double step, int[] colIndexes, long[] count, int colNum,
			int magnitude, String resultTableName, String resultPartition) {
		this(Double.class, start, step, count, colNum, magnitude, resultTableName, resultPartition);
	}

	/**
	 * The long start and step are widened to double, which is exact up to 2^53.
	 */
	public IntervalCalculator(Class dataType, long start, long step, int[] colIndexes, long[] count, int colNum,
			int magnitude, String resultTableName, String resultPartition) {
		this(dataType, start, step, count, colNum, magnitude, resultTableName, resultPartition);
	}

	private IntervalCalculator(Class dataType, double start, double step, long[] count, int colNum,
			int magnitude, String resultTableName, String resultPartition) {
		this(start, step, count);
		this.dataType = dataType;
		this.colNum = colNum;
		this.magnitude = magnitude;
		this.resultTableName = resultTableName;
		this.resultPartition = resultPartition;
	}

	/** Buckets over the keys (at most magnitude of them), measuring each column of vals per bucket. */
	public static IntervalCalculator create(double[] keys, double[][] vals, int magnitude) {
		return create(Double.class, keys, vals, magnitude);
	}

	/** As create(double[]...), for whole-number keys; the step is at least 1. */
	public static IntervalCalculator create(long[] keys, double[][] vals, int magnitude) {
		double[] d = new double[keys.length];
		for (int i = 0; i < keys.length; i++) {
			d[i] = keys[i];
		}
		return create(Long.class, d, vals, magnitude);
	}

	private static IntervalCalculator create(Class type, double[] keys, double[][] vals, int magnitude) {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (double k : keys) {
			min = Math.min(min, k);
			max = Math.max(max, k);
		}
		// No keys gives the range 0..0, which is one bucket [0, 1).
		Interval r = Interval.findInterval(keys.length == 0 ? 0 : min, keys.length == 0 ? 0 : max, magnitude);
		if (type != Double.class && r.step < 1) {
			// Whole-number keys never get a step below 1. Example: keys 3..7 with magnitude 10
			// would get step 0.5; instead it becomes start 3, step 1 and 5 buckets.
			r = new Interval(Math.floor(r.start), 1, (int) (max - Math.floor(r.start)) + 1);
		}
		// vals holds one row per key, and the first row sets the number of measured columns. An
		// empty vals means no measures, and rows are then never read.
		int nCol = vals.length == 0 ? 0 : vals[0].length;
		IntervalCalculator ic = new IntervalCalculator(type, r.start, r.step, new long[r.NumIntervals()], nCol,
				magnitude, null, null);
		ic.mcs = newCalculators(r.NumIntervals(), nCol);
		for (int i = 0; i < keys.length; i++) {
			// Position clamps, so every key is counted in some bucket.
			int p = r.Position(keys[i]);
			ic.count[p]++;
			for (int j = 0; j < nCol; j++) {
				ic.mcs[p][j].calculate(vals[i][j]);
			}
		}
		return ic;
	}

	private static MeasureCalculator[][] newCalculators(int n, int nCol) {
		MeasureCalculator[][] m = new MeasureCalculator[n][nCol];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < nCol; j++) {
				m[i][j] = new MeasureCalculator();
			}
		}
		return m;
	}

	public Class getDataType() {
		return dataType;
	}

	public long[] getCount() {
		return count;
	}

	public MeasureCalculator[][] getMeasureCalculators() {
		return mcs;
	}

	public double getStart() {
		return start;
	}

	public double getStep() {
		return step;
	}

	/** Lower bound of bucket i (i == count.length gives the upper bound of the last one). */
	public Number getTag(int i) {
		double v = start + i * step;
		// The (Number) casts stop the conditional from promoting the long to double, so Long and
		// Date columns return a Long.
		return dataType == Double.class ? (Number) v : (Number) Math.round(v);
	}

	/**
	 * Makes the per-bucket measures of column col available. Buckets built here from local data
	 * carry them already; those of a server job would be read from its result table, which holds
	 * no measures when the job ran on the local service stand-in.
	 */
	public void updateMeasureCalculatorsByCol(int col) throws Exception {
		// Throws only when there are no measures or col is past the measured columns; otherwise
		// there is nothing to do.
		if (mcs == null || (mcs.length > 0 && mcs[0].length <= col)) {
			throw new Exception("no measures of column " + col + " in " + resultTableName + " " + resultPartition);
		}
	}

	/**
	 * Re-buckets all calculators to the largest step among them over the union of their ranges,
	 * so that their buckets line up.
	 */
	public static void update2MaxStepSameRange(IntervalCalculator[] ics) {
		double step = 0;
		double lo = Double.POSITIVE_INFINITY;
		double hi = Double.NEGATIVE_INFINITY;
		for (IntervalCalculator ic : ics) {
			step = Math.max(step, ic.step);
			lo = Math.min(lo, ic.start);
			hi = Math.max(hi, ic.start + ic.count.length * ic.step);
		}
		// The 1e-9 stops a range that is an exact multiple of step from gaining a bucket through
		// rounding. Example: lo 0, hi 30, step 10 gives 3. There is always at least one bucket.
		int n = Math.max(1, (int) Math.ceil((hi - lo) / step - 1e-9));
		for (IntervalCalculator ic : ics) {
			long[] c = new long[n];
			MeasureCalculator[][] m = ic.mcs == null ? null : newCalculators(n, ic.mcs.length == 0 ? 0 : ic.mcs[0].length);
			for (int i = 0; i < ic.count.length; i++) {
				// Each source bucket moves whole by its center, so a bucket straddling a new bound
				// goes entirely to one side.
				double center = ic.start + (i + 0.5) * ic.step;
				int p = Math.max(0, Math.min(n - 1, (int) Math.floor((center - lo) / step)));
				c[p] += ic.count[i];
				if (m != null) {
					for (int j = 0; j < m[p].length; j++) {
						m[p][j].calculate(ic.mcs[i][j]);
					}
				}
			}
			ic.start = lo;
			ic.step = step;
			ic.count = c;
			// All calculators end up with the same start, step and bucket count.
			ic.mcs = m;
		}
	}

	/** A tag as text: a date for Date columns, a whole number for Long ones. */
	String format(double v) {
		// Produces the same text as Interval4Calc.tag.
		if (dataType == Date.class) {
			return Interval4Calc.myformat.format(new Date(Math.round(v)));
		}
		if (dataType == Long.class) {
			return Long.toString(Math.round(v));
		}
		return Double.toString(v);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		IntervalCalculator ic = (IntervalCalculator) super.clone();
		// Counts are copied, and measures are rebuilt in fresh calculators, so the clone shares
		// neither array with this instance.
		ic.count = count.clone();
		if (mcs != null) {
			ic.mcs = newCalculators(mcs.length, mcs.length == 0 ? 0 : mcs[0].length);
			for (int i = 0; i < mcs.length; i++) {
				for (int j = 0; j < mcs[i].length; j++) {
					ic.mcs[i][j].calculate(mcs[i][j]);
				}
			}
		}
		return ic;
	}
}
