/*
 * Holds the points of a lift curve in three parallel arrays: x is the share of samples, y is the
 * cumulative response count, and p is the probability threshold. It can turn them into a
 * JFreeChart plot with HTML tooltips, a three-column MTable, or a line-based text form. simplify
 * thins out points whose x lies within 0.001 of the last kept point. serialize and deserialize
 * share one text format, and the output methods expect x, y and p to have the same length.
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

/**
 * 类似ROC曲线，X轴横坐标是样本比例，Y轴纵坐标是"反馈数量"
 */
public class LiftChart implements ChartDrawable {

	// x: 样本比例 y:反馈数量  p:概率
	double[] x = null;
	double[] y = null;
	double[] p = null;

	/**
	 * 简化(x, y)点集合（当连续点x变化值低于一个很小的阈值时，合并）
	 */
	public void simplify() {
		// Each inner point is compared with the last point kept, not with its neighbour, and is
		// kept only if x differs by at least eps. For example, x = {0, 0.0005, 0.002, 0.0025, 1}
		// keeps 0 and 0.002, skips 0.0005 and 0.0025, then appends 1, giving {0, 0.002, 1}.
		double eps = 0.001;

		int n = x.length;
		// Zero or one point is left unchanged.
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
			if (Math.abs(xtemp[m] - x[i]) >= eps) {
				m++;
				xtemp[m] = x[i];
				ytemp[m] = y[i];
				ptemp[m] = p[i];
			}
		}
		// The last point is always appended, even when it lies within eps of the previous kept
		// point, so the curve keeps its end; after the second increment m is the number of kept
		// points.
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

	static String serialize(LiftChart lift) {
		StringBuilder sbd = new StringBuilder();
		// Null arrays are written as "0", which deserialize reads back as empty arrays rather than
		// null.
		if (null == lift.x) {
			sbd.append("0");
		} else {
			int n = lift.x.length;
			sbd.append(n);
			sbd.append("\n");
			// Format: the count on the first line, then all x values, then all y values, then all
			// p values, one per line.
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
		}
		return sbd.toString();
	}

	static LiftChart deserialize(String liftstr) throws IOException {
		LiftChart lift = new LiftChart();
		// getBytes and InputStreamReader both use the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(liftstr.getBytes())));
		String line = in.readLine();
		if (null != line && line.trim().length() > 0) {
			int n = Integer.parseInt(line);
			lift.x = new double[n];
			lift.y = new double[n];
			lift.p = new double[n];
			for (int i = 0; i < n; i++) {
				// If the text ends early, this and every later section stop reading, so the
				// remaining entries stay 0.0.
				if ((line = in.readLine()) != null)
					lift.x[i] = Double.parseDouble(line);
				else break;
			}
			for (int i = 0; i < n; i++) {
				if ((line = in.readLine()) != null)
					lift.y[i] = Double.parseDouble(line);
				else break;
			}
			for (int i = 0; i < n; i++) {
				if ((line = in.readLine()) != null)
					lift.p[i] = Double.parseDouble(line);
				else break;
			}
		}
		return lift;
	}

	private XYSeries getXYSeries() {
		if (null == x || null == y || x.length != y.length) {
			return null;
		}

		// autoSort is false, so the line joins points in array (threshold) order instead of being
		// re-sorted by x.
		XYSeries xyseries = new XYSeries("Lift Chart", false);
		for (int i = 0; i < x.length; i++) {
			xyseries.add(x[i], y[i]);
		}
		return xyseries;
	}

	public JFreeChart toChart() {
		if (null == x || null == y || x.length != y.length) {
			return null;
		}

		XYSeriesCollection xydataset = new XYSeriesCollection();
		xydataset.addSeries(getXYSeries());

        // There is one row because the dataset holds a single series; p must be at least as long
        // as x.
        String[][] des = new String[1][x.length];
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<x.length; ++i) {
            sb.delete(0, sb.length());
            sb.append("<html>");
            sb.append("样本大小: " + String.valueOf(x[i]) + "<br>");
            sb.append("回应数量: " + String.valueOf(y[i]) + "<br>");
            sb.append("P: " + String.valueOf(p[i]) + "<br>");
            sb.append("</html>");
            des[0][i] = sb.toString();
        }

        return JFChart.createEvaluationChart("Lift", "样本大小", "回应数量", xydataset, des);
	}

	public MTable toMTable() throws Exception {
		Class[] colTypeMT = new Class[3];
		colTypeMT[0] = String.class;
		for (int i=0; i<colTypeMT.length; ++i) {
			colTypeMT[i] = Double.class;
		}
		
		String[] colNameMT = new String[3];
		colNameMT[0] = "阈值";
		colNameMT[1] = "样本大小";
		colNameMT[2] = "回应数量";
		
		Object[][] dataMT = new Object[p.length][2];
		for (int i=0; i<p.length; ++i) {
			// Each row holds threshold, sample share and response count, in the order of
			// colNameMT.
			Object[] obj = new Object[3];
			obj[0] = p[i];
			obj[1] = x[i];
			obj[2] = y[i];
			dataMT[i] = obj;
		}
		
		return new MTable(colNameMT, colTypeMT, dataMT);
	}

	@Override
	public String getTitle() {
		return "Lift";
	}
}
