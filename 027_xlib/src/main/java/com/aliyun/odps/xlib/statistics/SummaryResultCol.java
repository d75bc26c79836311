package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.XLibMap;
import com.aliyun.odps.xlib.common.table.MTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Summary of one column: counts of values, missing values, NaN and infinities, the sums of the
 * first four powers and the statistics derived from them, the extremes, the largest and smallest
 * items, the frequency of each value (when it was counted) and a histogram.
 */
public class SummaryResultCol {
	public String colName;
	public Class dataType = Double.class;
	public long countTotal = 0;
	public long count = 0;
	public long countMissValue = 0;
	public long countNanValue = 0;
	public long countPositiveInfinity = 0;
	public long countNegativInfinity = 0;
	public double sum = 0.0;
	public double sum2 = 0.0;
	public double sum3 = 0.0;
	public double sum4 = 0.0;
	public double mean = Double.NaN;
	public double variance = Double.NaN;
	public double standardDeviation = Double.NaN;
	public double standardError = Double.NaN;
	public double cv = Double.NaN;
	public double skewness = Double.NaN;
	public double kurtosis = Double.NaN;
	public double moment2 = Double.NaN;
	public double moment3 = Double.NaN;
	public double moment4 = Double.NaN;
	public double centralMoment2 = Double.NaN;
	public double centralMoment3 = Double.NaN;
	public double centralMoment4 = Double.NaN;
	/** Minimum and maximum in the column's own type (Double, Long or Date). */
	public Object min;
	public Object max;
	public Object range;
	public double minDouble = Double.NaN;
	public double maxDouble = Double.NaN;
	public double rangeDouble = Double.NaN;
	public Object[] topItems;
	public Object[] bottomItems;
	public XLibMap<Object, Long> freq;
	public IntervalCalculator itvcalc;
	public HistoData histoData;

	/** Where a server-side summary keeps this column: result table, partition and position. */
	String srtTableName;
	String srtPartition;
	int colIndex = -1;

	public SummaryResultCol() {
	}

	public SummaryResultCol(Class dataType) {
		this.dataType = dataType;
	}

	SummaryResultCol(String srtTableName, String srtPartition, int colIndex, int count,
			boolean isSimpleSummary, boolean isLargerThan300, int[] offsets, int colNum, int maxColNum,
			String colName) {
		this.srtTableName = srtTableName;
		this.srtPartition = srtPartition;
		this.colIndex = colIndex;
		this.count = (long) count;
		this.colName = colName;
	}

	/**
	 * Sets the counts and sums and derives the rest. The type code is the one of the summary
	 * jobs: D double, F float, L I S B integers, T datetime, C string. minReal and maxReal hold
	 * the bits of a double (D, F) or the value itself (milliseconds for T).
	 */
	public void init(char type, long countTotal, long count, long countMissValue, long countNanValue,
			long countPositiveInfinity, long countNegativInfinity, double sum, double sum2, double sum3,
			double sum4, long minReal, long maxReal) {
		this.countTotal = countTotal;
		this.count = count;
		this.countMissValue = countMissValue;
		this.countNanValue = countNanValue;
		this.countPositiveInfinity = countPositiveInfinity;
		this.countNegativInfinity = countNegativInfinity;
		this.sum = sum;
		this.sum2 = sum2;
		this.sum3 = sum3;
		this.sum4 = sum4;
		// An unknown code keeps the dataType already set and leaves minDouble and maxDouble as
		// they were.
		switch (type) {
		case 'D':
			dataType = Double.class;
			minDouble = Double.longBitsToDouble(minReal);
			maxDouble = Double.longBitsToDouble(maxReal);
			break;
		case 'F':
			dataType = Double.class;
			// The low 32 bits hold the float's bits; the int cast keeps exactly those.
			minDouble = (double) Float.intBitsToFloat((int) minReal);
			maxDouble = (double) Float.intBitsToFloat((int) maxReal);
			break;
		case 'T':
			dataType = Date.class;
			minDouble = (double) minReal;
			maxDouble = (double) maxReal;
			break;
		// A string column sets no extremes, so min, max and range stay null: no branch below
		// matches String.
		case 'C':
			dataType = String.class;
			break;
		case 'L':
		case 'I':
		case 'S':
		case 'B':
			dataType = Long.class;
			minDouble = (double) minReal;
			maxDouble = (double) maxReal;
			break;
		default:
			break;
		}
		if (dataType == Long.class) {
			min = minReal;
			max = maxReal;
			// Long difference; for min 3 and max 10 the range is 7. For Date it is milliseconds,
			// boxed as Long.
			range = maxReal - minReal;
		} else if (dataType == Date.class) {
			min = new Date(minReal);
			max = new Date(maxReal);
			range = maxReal - minReal;
		} else if (dataType == Double.class) {
			min = minDouble;
			max = maxDouble;
			range = maxDouble - minDouble;
		}
		// Set for every type; NaN for a fresh string column.
		rangeDouble = maxDouble - minDouble;
		// With no values every derived statistic stays NaN.
		if (count > 0) {
			double n = count;
			mean = sum / n;
			moment2 = sum2 / n;
			moment3 = sum3 / n;
			moment4 = sum4 / n;
			double m = mean;
			// Central moments from raw ones: for 1, 2, 3 the mean is 2, moment2 is 14/3 and
			// centralMoment2 is 14/3 - 4 = 2/3.
			centralMoment2 = moment2 - m * m;
			centralMoment3 = moment3 - 3 * m * moment2 + 2 * m * m * m;
			centralMoment4 = moment4 - 4 * m * moment3 + 6 * m * m * moment2 - 3 * m * m * m * m;
			// Sample variance with n - 1; for 1, 2, 3 it is (14 - 36/3) / 2 = 1, unlike the
			// population centralMoment2 of 2/3. A single value gives 0.
			variance = count > 1 ? (sum2 - sum * sum / n) / (n - 1) : 0.0;
			standardDeviation = Math.sqrt(variance);
			standardError = standardDeviation / Math.sqrt(n);
			// Infinite or NaN when the mean is 0.
			cv = standardDeviation / mean;
			// Both use population central moments, and kurtosis is the excess over 3; equal values
			// that cancel exactly give 0/0, NaN.
			skewness = centralMoment3 / Math.pow(centralMoment2, 1.5);
			kurtosis = centralMoment4 / (centralMoment2 * centralMoment2) - 3;
		}
	}

	public boolean hasFreq() {
		return freq != null;
	}

	/** Each distinct value and its count, in value order; null when frequencies were not counted. */
	public TreeMap<Object, Long> getFrequencyMap() {
		return freq;
	}

	/** The frequency entries, most frequent first; null when frequencies were not counted. */
	public ArrayList<Map.Entry<Object, Long>> getFrequencyOrderByCount() {
		if (freq == null) {
			return null;
		}
		ArrayList<Map.Entry<Object, Long>> list = new ArrayList<Map.Entry<Object, Long>>(freq.entrySet());
		// Long.compare sorts descending by count without subtraction overflow; Collections.sort is
		// stable, so equal counts keep their order in freq.
		Collections.sort(list, (a, b) -> Long.compare(b.getValue(), a.getValue()));
		return list;
	}

	/** The most frequent value (the smallest one among ties); null without frequencies. */
	public Object getMode() {
		ArrayList<Map.Entry<Object, Long>> list = getFrequencyOrderByCount();
		// An empty map also gives null.
		return list == null || list.isEmpty() ? null : list.get(0).getKey();
	}

	/** Table of value, count and percent of the counted values. */
	public MTable getFrequencyTable() throws Exception {
		if (freq == null) {
			return null;
		}
		Object[][] data = new Object[freq.size()][];
		int i = 0;
		for (Map.Entry<Object, Long> e : freq.entrySet()) {
			// Percent of count, the non-missing values, not of countTotal: 3 of 12 is 25.0. A zero
			// count gives NaN.
			data[i++] = new Object[] {e.getKey(), e.getValue(), count == 0 ? Double.NaN : e.getValue() * 100.0 / count};
		}
		// The value column takes the column's own type and is named "value" when colName is null.
		return new MTable(new String[] {colName == null ? "value" : colName, "count", "percent"},
				new Class[] {dataType, Long.class, Double.class}, data);
	}

	public IntervalCalculator getIntervalCalculator() {
		return itvcalc;
	}

	public HistoData getHistogram() {
		return histoData;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("dataType: ").append(dataType == null ? null : dataType.getSimpleName()).append('\n');
		sb.append("countTotal: ").append(countTotal).append(", count: ").append(count)
				.append(", countMissValue: ").append(countMissValue).append(", countNanValue: ").append(countNanValue)
				.append('\n');
		sb.append("min: ").append(min).append(", max: ").append(max).append(", mean: ").append(mean)
				.append(", standardDeviation: ").append(standardDeviation).append('\n');
		return sb.toString();
	}
}
