/*
 * Holds a precision-recall curve as parallel arrays: x is plotted and tabulated as precision, y as
 * recall, p holds each point's threshold and count a per-point long. simplify drops points too
 * close to their kept neighbour. serialize and deserialize give the newline text form that
 * ProbEvaluation stores in one table row. toChart draws the points through JFChart with an HTML
 * tooltip per point, and toMTable lists threshold, precision and recall per point.
 */
package com.aliyun.odps.xlib.classification.evaluation;

import com.aliyun.odps.xlib.common.chart.ChartDrawable;
import com.aliyun.odps.xlib.common.chart.JFChart;
import com.aliyun.odps.xlib.common.table.MTable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class RecallPrecisionCurve implements ChartDrawable {
	public double[] x = null;
	public double[] y = null;
	public double[] p = null; // attached threshold
	/**
	 * Parallel to x; it is carried through simplify and serialization but not shown by toChart or
	 * toMTable.
	 */
	public long[] count = null;

	/**
	 * Keeps a point when it differs from the last kept one by at least 0.001 in x or y, always
	 * keeping the first and last; e.g. x={0.1,0.1005,0.102,0.5} with equal y becomes
	 * {0.1,0.102,0.5}.
	 */
	public void simplify() {
		double eps = 0.001;
		int n = x.length;
		if (n <= 1)
			return;
		double[] xtemp = new double[n];
		double[] ytemp = new double[n];
		double[] ptemp = new double[n];
		long[] counttemp = new long[n];
		xtemp[0] = x[0];
		ytemp[0] = y[0];
		ptemp[0] = p[0];
		counttemp[0] = count[0];
		int m = 0;
		for (int i = 0; i < n - 1; i++) {
			// Point 0 is compared with its own copy in slot 0, so it is never stored twice.
			if (Math.abs(xtemp[m] - x[i]) >= eps || Math.abs(ytemp[m] - y[i]) >= eps) {
				m++;
				xtemp[m] = x[i];
				ytemp[m] = y[i];
				ptemp[m] = p[i];
				counttemp[m] = count[i];
			}
		}
		// The last point is appended unconditionally, even when it lies within 0.001 of the last
		// kept point.
		m++;
		xtemp[m] = x[n - 1];
		ytemp[m] = y[n - 1];
		ptemp[m] = p[n - 1];
		counttemp[m] = count[n - 1];
		m++;
		x = new double[m];
		y = new double[m];
		p = new double[m];
		count = new long[m];
		for (int i = 0; i < m; i++) {
			x[i] = xtemp[i];
			y[i] = ytemp[i];
			p[i] = ptemp[i];
			count[i] = counttemp[i];
		}
	}

	/**
	 * Writes n, then n lines each of x, y, p and count in that block order; with x null only "0"
	 * is written.
	 */
	static String serialize(RecallPrecisionCurve lift) {
		StringBuilder sbd = new StringBuilder();
		if (null == lift.x) {
			sbd.append("0");
		} else {
			int n = lift.x.length;
			sbd.append(n);
			sbd.append("\n");
			for (int i = 0; i < n; i++) {
				sbd.append(lift.x[i]);
				sbd.append("\n");
			}
			for (int i = 0; i < n; i++) {
				sbd.append(lift.y[i]);
				sbd.append("\n");
			}
			for (int i = 0; i < n; i++) {
				sbd.append(lift.p[i]);
				sbd.append("\n");
			}
			for (int i = 0; i < n; i++) {
				sbd.append(lift.count[i]);
				sbd.append("\n");
			}
		}
		return sbd.toString();
	}

	/**
	 * A blank or missing first line leaves all arrays null; count lines are parsed as longs, which
	 * matches how serialize writes them, and lines running out leave remaining entries 0.
	 */
	static RecallPrecisionCurve deserialize(String liftstr) throws IOException {
		RecallPrecisionCurve lift = new RecallPrecisionCurve();
		BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(liftstr.getBytes())));
		String line = in.readLine();
		if (line != null && line.trim().length() > 0) {
			int n = Integer.parseInt(line);
			lift.x = new double[n];
			lift.y = new double[n];
			lift.p = new double[n];
			lift.count = new long[n];
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				lift.x[i] = Double.parseDouble(line);
			}
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				lift.y[i] = Double.parseDouble(line);
			}
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				lift.p[i] = Double.parseDouble(line);
			}
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				lift.count[i] = Long.parseLong(line);
			}
		}
		return lift;
	}

	/**
	 * The series is built with auto-sorting off, so JFreeChart keeps the points in array order,
	 * tracing the curve as stored.
	 */
	private XYSeries getXYSeries() {
		if (null == x || null == y || x.length != y.length) {
			return null;
		}
		XYSeries xyseries = new XYSeries("Recall Precision Curve", false);
		for (int i = 0; i < x.length; ++i) {
			xyseries.add(x[i], y[i]);
		}
		return xyseries;
	}

	/**
	 * Returns null when x or y is missing or their lengths differ; p must be at least as long as x
	 * for the tooltips.
	 */
	public JFreeChart toChart() {
		if (null == x || null == y || x.length != y.length) {
			return null;
		}
		XYSeriesCollection xydataset = new XYSeriesCollection();
		xydataset.addSeries(getXYSeries());

		String[][] des = new String[1][x.length];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < x.length; i++) {
			// The builder is reused, so it is cleared before each tooltip.
			sb.delete(0, sb.length());
			sb.append("<html>");
			sb.append("Precision: " + String.valueOf(x[i]) + "<br>");
			sb.append("Recall: " + String.valueOf(y[i]) + "<br>");
			sb.append("P: " + String.valueOf(p[i]) + "<br>");
			sb.append("</html>");
			des[0][i] = sb.toString();
		}

		return JFChart.createEvaluationChart(getTitle(), "Precision", "Recall", xydataset, des);
	}

	/**
	 * Row count comes from p, with x and y read at the same index, so all three must share a
	 * length.
	 */
	public MTable toMTable() throws Exception {
		Class[] colTypeMT = new Class[3];
		colTypeMT[0] = String.class;
		for (int i = 0; i < colTypeMT.length; i++)
			colTypeMT[i] = Double.class;
		String[] colNameMT = new String[3];
		colNameMT[0] = "阈值";
		colNameMT[1] = "Precision";
		colNameMT[2] = "Recall";
		Object[][] dataMT = new Object[this.p.length][2];
		for (int i = 0; i < p.length; i++) {
			Object[] obj = new Object[3];
			obj[0] = this.p[i];
			obj[1] = this.x[i];
			obj[2] = this.y[i];
			dataMT[i] = obj;
		}

		return new MTable(colNameMT, colTypeMT, dataMT);
	}

	@Override
	public String getTitle() {
		return "Precision-Recall";
	}
}
