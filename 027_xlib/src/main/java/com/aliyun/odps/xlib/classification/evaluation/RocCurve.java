/*
 * Holds a ROC curve as parallel arrays: x is the false positive rate fp/(fp+tn), y the true
 * positive rate tp/(tp+fn), and p each point's threshold. calcAUC integrates y over x by
 * trapezoids, in full or up to a given point, and getTitle embeds the full area in the chart
 * title. simplify drops points too close to their kept neighbour, serialize and deserialize give
 * the text form ProbEvaluation stores in one table row, and toChart and toMTable present the same
 * points as a chart or a table.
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

public class RocCurve implements ChartDrawable {
	public double[] x = null;
	public double[] y = null;
	public double[] p = null;// attached threshold

	/**
	 * Trapezoid sum over consecutive points, e.g. x={0,0.5,1}, y={0,0.8,1} gives 0.2+0.45=0.65;
	 * fewer than two points give 0.0, and segments where x decreases subtract area.
	 */
	public double calcAUC() {
		if (null == x || null == y || x.length != y.length) {
			return Double.NaN;
		}
		double s = 0.0;
		for (int i = 1; i < x.length; ++i) {
			s += (x[i] - x[i - 1]) * (y[i] + y[i - 1]) / 2.0;
		}
		return s;
	}

	/**
	 * Same sum, stopping at point index, e.g. index 1 on the points above gives 0.2 and index 0
	 * gives 0.0; an index outside the arrays gives NaN.
	 */
	public double calcAUC(int index) {
		if (null == x || null == y || x.length != y.length
				|| index < 0 || index >= x.length) {
			return Double.NaN;
		}
		// Raising the bound by one makes the loop include the segment that ends at point index.
		index++;
		double s = 0.0;
		for (int i = 1; i < index; ++i) {
			s += (x[i] - x[i - 1]) * (y[i] + y[i - 1]) / 2.0;
		}
		return s;
	}

	/**
	 * Keeps a point when it differs from the last kept one by at least 0.001 in x or y, always
	 * keeping the first and the last point; point 0 matches its own copy, so it is never
	 * duplicated.
	 */
	public void simplify() {
		double eps = 0.001;
		int n = x.length;
		if (n <= 1)
			return;
		double[] xtemp = new double[n];
		double[] ytemp = new double[n];
		double[] ptemp = new double[n];
		xtemp[0] = x[0];
		ytemp[0] = y[0];
		ptemp[0] = p[0];
		int m = 0;
		for (int i = 0; i < n - 1; i++) {
			if (Math.abs(xtemp[m] - x[i]) >= eps
					|| Math.abs(ytemp[m] - y[i]) >= eps) {
				m++;
				xtemp[m] = x[i];
				ytemp[m] = y[i];
				ptemp[m] = p[i];
			}
		}
		// The last point is appended unconditionally, even when it lies within 0.001 of the last
		// kept point.
		m++;
		xtemp[m] = x[n - 1];
		ytemp[m] = y[n - 1];
		ptemp[m] = p[n - 1];
		m++;
		x = new double[m];
		y = new double[m];
		p = new double[m];
		for (int i = 0; i < m; i++) {
			x[i] = xtemp[i];
			y[i] = ytemp[i];
			p[i] = ptemp[i];
		}
	}

	/**
	 * Writes n, then n lines each of x, y and p; with x null only "0" is written.
	 */
	static String serialize(RocCurve roc) {
		StringBuilder sbd = new StringBuilder();
		if (null == roc.x) {
			sbd.append("0");
		} else {
			int n = roc.x.length;
			sbd.append(n);
			sbd.append("\n");
			for (int i = 0; i < n; i++) {
				sbd.append(roc.x[i]);
				sbd.append("\n");
			}
			for (int i = 0; i < n; i++) {
				sbd.append(roc.y[i]);
				sbd.append("\n");
			}
			for (int i = 0; i < n; i++) {
				sbd.append(roc.p[i]);
				sbd.append("\n");
			}
		}
		return sbd.toString();
	}

	/**
	 * A blank or missing first line leaves x, y and p null; lines running out leave the remaining
	 * entries 0.0.
	 */
	static RocCurve deserialize(String rocstr) throws IOException {
		RocCurve roc = new RocCurve();
		BufferedReader in = new BufferedReader(
				new InputStreamReader(new ByteArrayInputStream(rocstr.getBytes())));
		String line = in.readLine();
		if (line != null && line.trim().length() > 0) {
			int n = Integer.parseInt(line);
			roc.x = new double[n];
			roc.y = new double[n];
			roc.p = new double[n];
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				roc.x[i] = Double.parseDouble(line);
			}
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				roc.y[i] = Double.parseDouble(line);
			}
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				roc.p[i] = Double.parseDouble(line);
			}
		}
		return roc;
	}

	/**
	 * Auto-sorting is off, so JFreeChart keeps the points in array order.
	 */
	private XYSeries getXYSeries() {
		if (null == x || null == y || x.length != y.length) {
			return null;
		}
		XYSeries xyseries = new XYSeries("ROC Curve", false);
		for (int i = 0; i < x.length; ++i) {
			xyseries.add(x[i], y[i]);
		}
		return xyseries;
	}

	/**
	 * Returns null when x or y is missing or their lengths differ; each point gets an HTML tooltip
	 * with its rates and threshold, which needs p at least as long as x.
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
			sb.delete(0, sb.length());
			sb.append("<html>");
			sb.append("1-Specificity: " + String.valueOf(x[i]) + "<br>");
			sb.append("Sensitivity: " + String.valueOf(y[i]) + "<br>");
			sb.append("P: " + String.valueOf(p[i]) + "<br>");
			sb.append("</html>");
			des[0][i] = sb.toString();
		}
		return JFChart.createEvaluationChart(getTitle(), "(1-Specificity)" + " (fp/fp+tn)",
				"Sensitivity" + " (tp/tp+fn)", xydataset,des);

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
		colNameMT[1] = "(1-Specificity)" + " (fp/fp+tn)";
		colNameMT[2] = "Sensitivity" + " (tp/tp+fn)";
		Object[][] dataMT = new Object[p.length][2];
		for (int i = 0; i < p.length; i++) {
			Object[] obj = new Object[3];
			obj[0] = this.p[i];
			obj[1] = this.x[i];
			obj[2] = this.y[i];
			dataMT[i] = obj;
		}

		return new MTable(colNameMT, colTypeMT, dataMT);

	}

	/**
	 * The AUC is recomputed on each call, and shows NaN when x or y is missing or their lengths
	 * differ.
	 */
	@Override
	public String getTitle() {
		return "ROC  AUC:" + String.valueOf(this.calcAUC());
	}
}
