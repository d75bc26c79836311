/*
 * Holds a histogram's bin breakpoints and counts, and rebuilds the displayed slide whenever the
 * bin count, range, step or plotted statistic changes. The constructors fix type: 1 reads
 * intervals and per-bin statistics from an IntervalCalculator, 2 takes double breakpoints with
 * frequencies, and 3 takes long breakpoints (Long or Date) with frequencies. Each later change
 * follows one path: set curDisplay to the requested bin count, call getInterval4Display with left
 * and right bounds, wrap the result in a new SlideData, then read the real bin count back from
 * in.n and raise curMaxDisplay if needed. defSlide keeps the first slide so originalGraph can
 * restore it.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.chart.XCategoryDataset;
import com.aliyun.odps.xlib.common.table.MTable;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoData implements Cloneable {
	private int type;// 1: table, 2/3: xtable
	/**
	 * Built once by the constructor; clone copies it and originalGraph points curSlide back to it.
	 */
	private SlideData defSlide; // initial
	public SlideData curSlide; // current
	/**
	 * SlideData reads this while it is being built, so every constructor assigns it before
	 * creating a slide; Date makes the slide convert its range to milliseconds.
	 */
	public Class dataType = Double.class;// create from table, this value is
											// the same as intervalCalc.dataType
	// 用于table做直方图， 用于直方图基准扩展
	private IntervalCalculator intervalCalc;
	// 存储每个区间的频数
	private long[] fre = new long[0];
	// 设置区间的断点， 区间是左闭右开的
	private double[] items = new double[0];
	/**
	 * Breakpoints for type 3; getInterval4Display caps the requested bin count at their number, as
	 * it does with items for type 2.
	 */
	private long[] itemsLong = new long[0];
	/**
	 * One rendered state of the histogram: bin labels, range, step and the chart dataset. It reads
	 * the enclosing instance's dataType, colNames and fieldNames, so it is built from a HistoData
	 * instance.
	 */
	public class SlideData implements Cloneable {
		public String[] name;// x轴的每个区间名称
		public int size; // x轴有几个区间
		public String start; // x轴上开始区间value
		public String step;
		public String end;
		// 日期类型时为毫秒值
		public String startactual;
		public String endactual;
		// 用于table做直方图
		public int colIndex = -1;
		public int fieldIndex = -1;

		public XCategoryDataset xcd;

		public String getXLabel() {
			return xColName;
		}

		public String getYLabel() {
			// Count is returned only when no column names were given and both indexes are
			// negative, that is, when the bars are plain frequencies.
			if (colNames == null && colIndex < 0 && fieldIndex < 0) {
				return "Count";
			} else {
				// table情况
				return "Y轴";
			}
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			// super.clone copies the strings and ints; name and xcd are cloned so the copy gets
			// its own label array and dataset.
			HistoData
					.SlideData
					sd = (HistoData.SlideData)super.clone();
			sd.name = name.clone();
			sd.xcd = (XCategoryDataset) xcd.clone();
			return sd;
		}

		SlideData(Interval4Display inter) throws Exception {
			this(inter, -1, -1);
		}

		SlideData(Interval4Display inter, int colIndex, int fieldIndex) throws Exception {
			this.colIndex = colIndex;
			this.fieldIndex = fieldIndex;
			// inter.tags holds n+1 boundaries, so bin i is labelled from tags[i] to tags[i+1]; for
			// example, tags 0, 5, 10 give [0, 5) and [5, 10).
			size = inter.n;
			name = new String[size];
			for (int i = 0; i < size; i++) {
				name[i] = "[" + inter.tags[i] + ", " + inter.tags[i + 1] + ")";
			}
			start = startactual = inter.tags[0];
			end = endactual = inter.tags[inter.tags.length - 1];
			step = inter.step;
			// update the actual of start and end
			if (Date.class == dataType) {
				startactual = Long.toString(Interval4Calc.myformat.parse(start).getTime());
				endactual = Long.toString(Interval4Calc.myformat.parse(end).getTime());
			}

			double[][] data1 = new double[inter.n][1];
			String[][] des = new String[inter.n][1];
			double[] sum = new double[1];
			DecimalFormat myFormatter = new DecimalFormat("##.########");
			// Table mode needs both indexes. Each bar is then the statistic named
			// fieldNames[fieldIndex], read by reflection from the final SummaryResultCol of bin i
			// and column colIndex. A null value counts as 0, and any type other than Long or
			// Double is rejected.
			if (colIndex >= 0 && fieldIndex >= 0) {
				// table
				MeasureCalculator[][] mc = inter.mcs;
				for (int i = 0; i < inter.n; i++) {
					SummaryResultCol src = mc[i][colIndex].getFinalResult();
					Field f = SummaryResultCol.class.getDeclaredField(fieldNames[fieldIndex]);
					Object obj = f.get(src);
					double d = 0;
					if (null == obj) {
						d = 0;
					} else if (obj instanceof Long) {
						d = (long) obj;
					} else if (obj instanceof Double) {
						d = (double) obj;
					} else {
						throw new Exception("only deal with double or bigint!");
					}
					data1[i][0] = d;
					if (!Double.isNaN(d) || Double.isInfinite(d)) {
						sum[0] += data1[i][0];
					}
				}
			} else {
				// Frequency mode: each bar is the bin's count.
				for (int i = 0; i < inter.n; i++) {
					data1[i][0] = inter.count[i];
					sum[0] += data1[i][0];
				}
			}
			for (int i = 0; i < inter.n; i++) {
				// Percent is the bar's share of the sum: bars 1 and 3 give 25% and 75%. With a
				// zero sum, a zero bar gives 0/0, which is printed as NaN.
				double percent = data1[i][0] / sum[0] * 100;
				String temp = name[i];
				des[i][0] = "<html>" + temp + "<br>" + "Percent : " + (Double.isNaN(percent) ? "NaN" : myFormatter.format(percent)) + "%"
						+ "<br>Size : " + data1[i][0] + "</html>";
			}
			// The dataset has one series, with a label, a value and an HTML tooltip per bin.
			xcd = new XCategoryDataset(name, new String[] { "Histogram" }, data1, des, dataType);

		}
	}

	/**
	 * Limits for every requested bin count: Select_Blocks rejects values outside MinDisplay to
	 * MaxDisplay, and the other methods clamp to them. scaleRate is the zoom factor.
	 */
	public static int MaxDisplay = 200;
	public static int MinDisplay = 1;
	public static int DefaultDisplay = 10;
	public static double scaleRate = 2.0;
	/**
	 * Set first to the requested bin count, then overwritten with in.n, the count Interval4Calc
	 * actually produced.
	 */
	private int curDisplay = -1;
	/**
	 * It only grows, through updateCurMaxDisplay, and Select_Step reports whether its step-derived
	 * count fits within it.
	 */
	private int curMaxDisplay = MaxDisplay; // 由于缩小而扩大的区间, 最大为MaxDisplay
											// 数目为了防止大范围的总概时, 区域太少


	@Override
	public HistoData clone() throws CloneNotSupportedException
	{
		HistoData hd = (HistoData)super.clone();

		// intervalCalc is only set for type 1, so it is copied only when present.
		if (intervalCalc != null) {
			hd.intervalCalc = (IntervalCalculator)intervalCalc.clone();
		}
		// defSlide and curSlide are cloned separately, so when they are the same object the copy
		// ends up with two independent slides.
		hd.defSlide = (HistoData.SlideData)defSlide.clone();
		hd.curSlide = (HistoData.SlideData)curSlide.clone();
		hd.fre = fre.clone();
		hd.items = items.clone();
		return hd;
	}

	// used for transmission
	public MTable toMTable() throws Exception {
		// Rows are start, end and size; then two Y-axis rows when a table column and statistic are
		// selected; then one row per bin with its label and value, all as strings.
		Class[] colTypeMT = new Class[] { String.class, String.class };

		String[] colNameMT = new String[] { "HistoData_I", "Data" };

		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		rows.add(new Object[] { "start", curSlide.start });
		rows.add(new Object[] { "end", curSlide.end });
		rows.add(new Object[] { "size", String.valueOf(curSlide.size) });
		if (colNames != null && curSlide.colIndex >= 0 && curSlide.fieldIndex >= 0) {
			// table in interval4Calc
			rows.add(new Object[] { "Y轴：列名     ", colNames[curSlide.colIndex] });
			rows.add(new Object[] { "Y轴：统计类型 ",fieldShowNames[curSlide.fieldIndex]});

		}
		for (int i = 0; i < curSlide.size; i++) {
			rows.add(new Object[] { curSlide.xcd.categoryArray[i], String.valueOf(curSlide.xcd.data[i][0]) });
		}

		Object[][] dataMT = new Object[rows.size()][2];
		for (int i = 0; i < rows.size(); i++) {
			dataMT[i] = rows.get(i);
		}
		return new MTable(colNameMT, colTypeMT, dataMT);
	}

	public void load(MTable mt) throws Exception {
	}

	public String[] colNames = null;
	public String[] fieldShowNames = new String[] { "有效数目", "缺失值数目", "和", "最小值", "最大值", "均值", "方差",
			"标准差", "变异系数", "标准误差", "极差", "偏度", "峰度", "二阶距", "三阶矩", "四阶矩", "二阶中心距", "三阶中心距",
			"四阶中心距" };
	/**
	 * Parallel to fieldShowNames, since fieldIndex picks the same entry in both. Each name here
	 * must be a field declared in SummaryResultCol, because SlideData looks it up by reflection.
	 */
	public String[] fieldNames = new String[] { "count", "countMissValue",
			"sum", "min", "max", "mean", "variance", "standardDeviation",
			"cv", "standardError", "range", "skewness", "kurtosis", "moment2",
			"moment3", "moment4", "centralMoment2", "centralMoment3",
			"centralMoment4" };
	private String xColName = "";

	private HistoData(Class dataType, IntervalCalculator inter, int colIndex, int fieldIndex, String[] colNames, String title)
			throws Exception {
		type = 1;
		intervalCalc = inter;
		// getInterval4Display reads curDisplay, so the default request is set before the call.
		curDisplay = DefaultDisplay;
		this.dataType = dataType;
		this.colNames = colNames;
		this.xColName = title;
		// used for display the selected column
		// updated in the following block
		if (colIndex >= 0) {
			this.intervalCalc.updateMeasureCalculatorsByCol(colIndex);
		}
		Interval4Display in = getInterval4Display();

		this.defSlide = new SlideData(in, colIndex, fieldIndex);
		curDisplay = in.n;

		curSlide = defSlide;
		updateCurMaxDisplay();

	}

	public HistoData(IntervalCalculator inter, String xColName) throws Exception {
		// Frequency histogram: negative indexes and no column names.
		this(inter.getDataType(), inter, -1, -1, null, xColName);
	}

	public HistoData(IntervalCalculator inter, String[] colNames, String xColName) throws Exception {
		// Table histogram starting at column 0 and the first statistic in fieldNames.
		this(inter.getDataType(), inter, 0, 0, colNames, xColName);
	}

	public HistoData(double[] items, long[] vals, String xColName) throws Exception {
		// for from xtable
		type = 2;
		this.dataType = Double.class;
		this.items = items;
		this.fre = vals;
		this.xColName = xColName;
		curDisplay = DefaultDisplay;
		Interval4Display in = getInterval4Display();
		defSlide = new SlideData(in);
		curDisplay = in.n;
		curSlide = defSlide;
		updateCurMaxDisplay();

	}

	public HistoData(Class dataType, long[] items, long[] vals, String xColName) throws Exception {
		// for from xtable
		this.type = 3;
		this.dataType = dataType;
		this.itemsLong = items;
		this.fre = vals;
		curDisplay = DefaultDisplay;
		this.xColName = xColName;
		Interval4Display in = getInterval4Display();
		defSlide = new SlideData(in);
		curDisplay = in.n;
		curSlide = defSlide;
		updateCurMaxDisplay();

	}

	public String getTitle() {
		if (colNames == null) {
			return "直方图@" + xColName;
		} else {
			return "扩展直方图" + colNames;
		}
	}

	public Interval4Display getInterval4Display() throws Exception {
		return getInterval4Display(null, null);
	}

	/**
	 * Dispatches on type to the matching Interval4Calc.display overload; the public overload
	 * passes null for both bounds. For types 2 and 3 the request is capped at the number of
	 * breakpoints, so asking for 10 bins over 6 breakpoints asks for 6.
	 */
	private Interval4Display getInterval4Display(String left, String right) throws Exception {
		Interval4Display in = null;
		if (type == 1) {
			// table
			in = Interval4Calc.display(left, right, null, curDisplay, intervalCalc);
		} else if (type == 2) {
			// xtable
			in = Interval4Calc.display(left, right, null, curDisplay < items.length ? curDisplay : items.length, items, fre);
		} else if (type == 3) {
			// xtable
			in = Interval4Calc.display(left, right, null, curDisplay < itemsLong.length ? curDisplay : itemsLong.length, dataType, itemsLong,
					fre);
		}

		return in;
	}

	/**
	 * Jumps straight to MaxDisplay bins over the current actual range, keeping the selected column
	 * and statistic; it does nothing when already at or above the maximum.
	 */
	public void MaxCurSlide() throws Exception {
		if (curDisplay >= MaxDisplay)
			return;
		curDisplay = MaxDisplay;

		String left = curSlide.startactual;
		String right = curSlide.endactual;
		int colIndex = curSlide.colIndex;
		int fieldIndex = curSlide.fieldIndex;
		Interval4Display in = getInterval4Display(left, right);
		curSlide = new SlideData(in, colIndex, fieldIndex);
		curDisplay = in.n;
		updateCurMaxDisplay();

	}

	/**
	 * Jumps to MinDisplay bins over the current actual range, keeping the column and statistic; it
	 * does nothing when already at or below the minimum.
	 */
	public void MinCurSlide() throws Exception {
		if (curDisplay <= MinDisplay)
			return;
		curDisplay = MinDisplay;

		String left = curSlide.startactual;
		String right = curSlide.endactual;
		int colIndex = curSlide.colIndex;
		int fieldIndex = curSlide.fieldIndex;
		Interval4Display in = getInterval4Display(left, right);
		curSlide = new SlideData(in, colIndex, fieldIndex);
		curDisplay = in.n;
		updateCurMaxDisplay();

	}

	/**
	 * Restores the first slide without recomputing it; curDisplay goes back to DefaultDisplay.
	 */
	public void originalGraph() throws Exception {
		curDisplay = DefaultDisplay;
		this.curSlide = defSlide;

	}
	
	public String GetToolTipForInterval() {
		String tip = "";
		if (Date.class == this.dataType) {
			tip = "日期格式：【" + Interval4Calc.myformat.toPattern() + "】";
		} else if (Long.class == this.dataType) {
			tip = "区间必须为整数";
		} else {
			tip = "区间必须为数字";
		}
		return tip;
	}
	
	public String GetToolTipForStep() {
		String tip = "";
		if (Date.class == this.dataType) {
			tip = "日期步长必须为整数， 单位：毫秒（ms）";
		} else if (Long.class == this.dataType) {
			tip = "步长必须为整数";
		} else {
			tip = "步长必须为数字";
		}
		return tip;
	}

	/**
	 * Rebuilds from a to b with a bin count derived from the step, using the current display start
	 * or end for a null bound. Returns whether the derived count is at most curMaxDisplay; the
	 * count actually used is clamped to MinDisplay to MaxDisplay. An empty step requests
	 * DefaultDisplay.
	 */
	public boolean Select_Step(String a, String b, String stepSuggested) throws Exception {
		String left = null;
		String right = null;
		long nblocks;
		boolean flag;
		if (a == null) {
			a = curSlide.start;
		}
		if (b == null) {
			b = curSlide.end;
		}

		if (Date.class == this.dataType) {
			try {
				// Each bound is parsed with the prefix of the shared pattern that matches the
				// input's length, so a shorter bound still parses; bounds and step are then in
				// milliseconds.
				SimpleDateFormat af = new SimpleDateFormat(Interval4Calc.myformat.toPattern().substring(0, a.length()));// like:"yyyy-dd-MM"
				SimpleDateFormat bf = new SimpleDateFormat(Interval4Calc.myformat.toPattern().substring(0, b.length()));// like:"yyyy-dd-MM"
				java.util.Date a1 = af.parse(a);
				java.util.Date b1 = bf.parse(b);
				left = Long.toString(a1.getTime());
				right = Long.toString(b1.getTime());

				if (stepSuggested != null && !stepSuggested.isEmpty()) {
					// Bounds one day apart with step 3600000 give 24 blocks.
					nblocks = (b1.getTime() - a1.getTime()) / Long.parseLong(stepSuggested);
				} else {

					nblocks = DefaultDisplay;
				}
			} catch (ParseException pe) {
				throw new NumberFormatException("区间日期格式不合法或步长不合法！日期格式：【yyyy-dd-MM HH:mm:ss.SSS】 步长单位：毫秒(ms)");
			}
		} else if (Long.class == this.dataType) {
			try {
				left = a;
				right = b;
				if (stepSuggested != null && !stepSuggested.isEmpty()) {
					// Integer division: a=0, b=100 and step=7 give 14 blocks.
					nblocks = (int) ((Long.parseLong(b) - Long.parseLong(a)) / Long.parseLong(stepSuggested));
				} else {
					nblocks = DefaultDisplay;
				}
			} catch (NumberFormatException ne) {
				throw new NumberFormatException("区间数字和步长必须均为整数！");
			}
		} else if (Double.class == this.dataType) {
			try {
				left = a;
				right = b;
				if (stepSuggested != null && !stepSuggested.isEmpty()) {
					// The quotient is truncated: a=0, b=1 and step=0.3 give 3 blocks.
					nblocks = (int) ((Double.parseDouble(b) - Double.parseDouble(a)) / Double.parseDouble(stepSuggested));
				} else {
					nblocks = DefaultDisplay;
				}
			} catch (NumberFormatException ne) {
				throw new NumberFormatException("区间和步长必须均为数字！");
			}
		} else {
			throw new Exception("only deal with double, bigint or date!");
		}
		// A negative count comes from b below a or from a negative step; a zero count, from a step
		// wider than the range, is raised to MinDisplay.
		if (nblocks < 0) {
			throw new Exception("the step is less than 0!");
		}
		if (nblocks < MinDisplay) {
			nblocks = MinDisplay;

		}
		// flag is computed before clamping: with curMaxDisplay at 200, a request of 500 returns
		// false while the slide is built with 200 bins.
		flag = nblocks <= curMaxDisplay;
		curDisplay = nblocks < MaxDisplay ? (int) nblocks : MaxDisplay;

		Interval4Display in = getInterval4Display(left, right);
		int colIndex = curSlide.colIndex;
		int fieldIndex = curSlide.fieldIndex;
		curSlide = new SlideData(in, colIndex, fieldIndex);
		curDisplay = in.n;
		updateCurMaxDisplay();
		return flag;
	}

	/**
	 * Unlike Select_Step, this throws on an out-of-range count instead of clamping it, and it
	 * passes a and b to Interval4Calc unchanged, with no date conversion.
	 */
	public void Select_Blocks(String a, String b, int nBlock) throws Exception {
		if (nBlock < MinDisplay) throw new Exception("block is less than " + MinDisplay);
		if (nBlock > MaxDisplay) throw new Exception("Block is more than " + MaxDisplay);
		
		curDisplay = nBlock;
		Interval4Display in = getInterval4Display(a, b);
		int colIndex = curSlide.colIndex;
		int fieldIndex = curSlide.fieldIndex;
		curSlide = new SlideData(in, colIndex, fieldIndex);
		curDisplay = in.n;
		updateCurMaxDisplay();
	}

	/**
	 * Keeps the current actual range and bin request and switches the plotted column and
	 * statistic; for a table histogram the measure calculators first move to the new column.
	 */
	public void Select_Col(int colIndex, int fieldIndex) throws Exception {
		String left = curSlide.startactual;
		String right = curSlide.endactual;
		if (colIndex >= 0 && this.intervalCalc != null) {
			this.intervalCalc.updateMeasureCalculatorsByCol(colIndex);
		}
		Interval4Display in = getInterval4Display(left, right);
		curSlide = new SlideData(in, colIndex, fieldIndex);

		curDisplay = in.n;
		updateCurMaxDisplay();

	}

	public void ZoomIn() throws Exception {
		if (curDisplay >= MaxDisplay) return;
		// The compound assignment truncates back to int: 10 becomes 20, and 150 becomes 300, which
		// is then clamped to 200.
		curDisplay *= scaleRate;
		curDisplay = curDisplay > MaxDisplay ? MaxDisplay : curDisplay; // MaxDisplay界限

		String left = curSlide.startactual;
		String right = curSlide.endactual;
		int colIndex = curSlide.colIndex;
		int fieldIndex = curSlide.fieldIndex;
		Interval4Display in = getInterval4Display(left, right);
		curSlide = new SlideData(in, colIndex, fieldIndex);
		curDisplay = in.n;
		updateCurMaxDisplay();

	}

	public void ZoomOut() throws Exception {
		if (curDisplay <= MinDisplay) return;
		// 10 becomes 5, and 3 becomes 1 (1.5 truncated); at MinDisplay the method returns early.
		curDisplay /= scaleRate;
		curDisplay = curDisplay < MinDisplay ? MinDisplay : curDisplay; // MinDisplay界限

		String left = curSlide.startactual;
		String right = curSlide.endactual;
		int colIndex = curSlide.colIndex;
		int fieldIndex = curSlide.fieldIndex;
		Interval4Display in = getInterval4Display(left, right);
		curSlide = new SlideData(in, colIndex, fieldIndex);
		curDisplay = in.n;
		updateCurMaxDisplay();
	}

	/**
	 * Keeps the largest of the starting value and every bin count produced since.
	 */
	private void updateCurMaxDisplay() {
		if (curMaxDisplay < curDisplay) {
			curMaxDisplay = curDisplay;
		}
	}

	public IntervalCalculator getIntervalCalculator() {
		return intervalCalc;
	}
}
