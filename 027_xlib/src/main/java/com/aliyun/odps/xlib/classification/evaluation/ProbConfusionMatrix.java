/*
 * Holds, for a list of probability thresholds, the binary confusion counts at each threshold in
 * parallel arrays indexed together, so p, tp, fp, tn and fn must share one length. simplify thins
 * the rows. serialize and deserialize turn a matrix into three strings and back: the counts text,
 * then trueValue, then falseValue; ProbEvaluation stores these as table rows. calcConfusionMatrix
 * picks the stored row nearest a requested threshold and builds a ConfusionMatrix from it through
 * getConfusionMatrix. toMTable builds the same per-row ConfusionMatrix to tabulate rates.
 */
package com.aliyun.odps.xlib.classification.evaluation;

import com.aliyun.odps.xlib.common.table.MTable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProbConfusionMatrix {
	public double[] p; //阈值
	/**
	 * Row i of tp, fp, tn and fn holds the counts obtained at threshold p[i].
	 */
	public double[] tp;
	public double[] fp;
	public double[] tn;
	public double[] fn;
	
	/**
	 * Keeps the first row whose threshold lies on the 0.001 grid, then each later row whose
	 * threshold is at least about 0.001 from the last kept one, and always the final row; p must
	 * be non-null, and with zero or one row nothing changes.
	 */
	public void simplify() {
		double eps = 0.001;
		int n = p.length;
		if (n <= 1)
			return;
		double[] ptemp = new double[n];
		double[] tptemp = new double[n];
		double[] fptemp = new double[n];
		double[] tntemp = new double[n];
		double[] fntemp = new double[n];
		ptemp[0] = p[0];
		tptemp[0] = tp[0];
		fptemp[0] = fp[0];
		tntemp[0] = tn[0];
		fntemp[0] = fn[0];
		// m is the slot of the last kept row; j turns 1 once a grid-aligned starting row has been
		// stored in slot 0, overwriting the provisional copy of row 0.
		int m = 0;
		int j = 0;
		//1.取小数位数保留0.001（向下约）
		for (int i = 0; i < n - 1; i++) {
			if(j==0) {
				// Tests whether the fractional part of p[i]/0.001 is at most 0.001, i.e. the
				// threshold sits on a 0.001 step; if no row passes, slot 0 keeps row 0 and only
				// the final row is added.
				if((p[i]/eps-(int)(p[i]/eps))<=eps) {
					ptemp[m] = p[i];
					tptemp[m] = tp[i];
					fptemp[m] = fp[i];
					tntemp[m] = tn[i];
					fntemp[m] = fn[i];
					j++;
				}
			}else {	
				// Spacing test against the last kept threshold, e.g. after keeping 0.5 a row at
				// 0.5004 (gap 0.0004) is dropped and one at 0.5012 (gap 0.0012) is kept.
				if (Math.abs(ptemp[m] - p[i]) >= Math.abs(eps-eps/100000)) {
					m++;
					ptemp[m] = p[i];
					tptemp[m] = tp[i];
					fptemp[m] = fp[i];
					tntemp[m] = tn[i];
					fntemp[m] = fn[i];
				}
			}
		}
		// The loop stops before the last row, so it is appended here unconditionally; the result
		// therefore has at least two rows.
		m++;
		ptemp[m] = p[n - 1];
		tptemp[m] = tp[n - 1];
		fptemp[m] = fp[n - 1];
		tntemp[m] = tn[n - 1];
		fntemp[m] = fn[n - 1];
		m++;
		// The fields get new, shorter arrays; any array reference taken before simplify still sees
		// the old rows.
		p = new double[m];
		tp = new double[m];
		fp = new double[m];
		tn = new double[m];
		fn = new double[m];
		for (int i = 0; i < m; i++) {
			p[i] = ptemp[i];
			tp[i] = tptemp[i];
			fp[i] = fptemp[i];
			tn[i] = tntemp[i];
			fn[i] = fntemp[i];
		}
	}
	
	/**
	 * Number of strings in the serialized form; deserialize rejects any other length.
	 */
	private static final int SERIALIZELEN = 3;

	/**
	 * Writes the count n, then n lines each of p, tp, fp, tn and fn in that block order, e.g. two
	 * rows give 11 lines; with p null only "0" is written, with no newline.
	 */
	static String[] serialize(ProbConfusionMatrix cm) {
		StringBuilder sbd = new StringBuilder();
		if (null == cm.p) {
			sbd.append("0");
		} else {
			int n = cm.tp.length;
			sbd.append(n);
			sbd.append("\n");
			for (int i = 0; i < n; i++) {
				sbd.append(cm.p[i]);
				sbd.append("\n");
			}
			for (int i = 0; i < n; i++) {
				sbd.append(cm.tp[i]);
				sbd.append("\n");
			}
			for (int i = 0; i < n; i++) {
				sbd.append(cm.fp[i]);
				sbd.append("\n");
			}
			for (int i = 0; i < n; i++) {
				sbd.append(cm.tn[i]);
				sbd.append("\n");
			}
			for (int i = 0; i < n; i++) {
				sbd.append(cm.fn[i]);
				sbd.append("\n");
			}
		}
		return new String[] { sbd.toString(), cm.trueValue, cm.falseValue };
	}

	/**
	 * A blank or missing first line leaves every array null, and "0" gives empty arrays; if lines
	 * run out, the rest of the entries stay 0.0, and a non-numeric line throws
	 * NumberFormatException.
	 */
	static ProbConfusionMatrix deserialize(String[] cmstr) throws IOException {
		if (null == cmstr || cmstr.length != SERIALIZELEN) {
			throw new IOException("Invalid format.");
		}
		ProbConfusionMatrix cm = new ProbConfusionMatrix();
		BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(cmstr[0].getBytes())));
		String line = in.readLine();
		if (line != null && line.trim().length() > 0) {
			int n = Integer.parseInt(line);
			cm.p = new double[n];
			cm.tp = new double[n];
			cm.fp = new double[n];
			cm.tn = new double[n];
			cm.fn = new double[n];
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				cm.p[i] = Double.parseDouble(line);
			}
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				cm.tp[i] = Double.parseDouble(line);
			}
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				cm.fp[i] = Double.parseDouble(line);
			}
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				cm.tn[i] = Double.parseDouble(line);
			}
			for (int i = 0; i < n; ++i) {
				if ((line = in.readLine()) == null) {
					break;
				}
				cm.fn[i] = Double.parseDouble(line);
			}
		}
		cm.trueValue = cmstr[1];
		cm.falseValue = cmstr[2];
		return cm;
	}

	/**
	 * Class labels written as the second and third serialized strings and used as the two class
	 * names of every ConfusionMatrix built here.
	 */
	public String trueValue = "good";

	public String falseValue = "bad";

	/**
	 * The scan stops at the first stored value not above threshold, then steps back one if the
	 * previous value is strictly closer; with p descending this picks the nearest row, e.g.
	 * p={0.9,0.6,0.3}, threshold 0.5 stops at 0.3, and 0.6 being closer (0.1 against 0.2) gives
	 * index 1.
	 */
	public ConfusionMatrix calcConfusionMatrix(double threshold) throws Exception {
		if (threshold < 0 || threshold > 1) {
			throw new Exception("threhold is out of bound [0,1]");
		}
		int i = 0;
		for (i = 0; i < p.length; i++) {
			if (threshold >= p[i]) {
				break;
			}
		}
		if (i == p.length && i != 0) {
			// threshold is below every stored value: use the last one
			i--;
		} else if (i != 0) {
			if (Math.abs(threshold - p[i]) > Math.abs(threshold - p[i - 1])) {
				i--;
			}
		}
		return getConfusionMatrix(i);
	}

	/**
	 * Row 0 of the 2x2 matrix is the true class, [tp, fn], and row 1 the false class, [fp, tn];
	 * correct is tp+tn, incorrect fn+fp, and their sum is the total.
	 */
	private ConfusionMatrix getConfusionMatrix(int i) {
		ConfusionMatrix cm = new ConfusionMatrix();
		cm.m_ClassNames = new Object[2];
		cm.m_ClassNames[0] = trueValue;
		cm.m_ClassNames[1] = falseValue;
		cm.m_NumClasses = 2;
		cm.m_Correct = tp[i] + tn[i];
		cm.m_Incorrect = fn[i] + fp[i];
		cm.m_WithClass = cm.m_Correct + cm.m_Incorrect;
		cm.m_threhold = p[i];
		cm.m_ConfusionMatrix = new double[2][2];
		cm.m_ConfusionMatrix[0][0] = tp[i];
		cm.m_ConfusionMatrix[0][1] = fn[i];
		cm.m_ConfusionMatrix[1][0] = fp[i];
		cm.m_ConfusionMatrix[1][1] = tn[i];
		return cm;
	}
	
	/**
	 * Produces one table row per stored threshold, with the threshold and five rates all taken
	 * from the ConfusionMatrix built for that row.
	 */
	public MTable toMTable() throws Exception {
		Class[] colTypeMT = new Class[6];
		colTypeMT[0] = String.class;
		for (int i = 0; i < colTypeMT.length; i++)
			colTypeMT[i] = Double.class;
		String[] colNameMT = new String[6];
		colNameMT[0] = "阈值";
		colNameMT[1] = "TP Rate";
		colNameMT[2] = "FP Rate";
		colNameMT[3] = "Precision";
		colNameMT[4] = "Recall";
		colNameMT[5] = "F-Measure";
		Object[][] dataMT = new Object[p.length][2];
		for (int i = 0; i < p.length; i++) {
			ConfusionMatrix cm = getConfusionMatrix(i);
			Object[] obj = new Object[6];
			obj[0] = cm.threshold();
			obj[1] = cm.truePositiveRate();
			obj[2] = cm.falsePositiveRate();
			obj[3] = cm.precision();
			obj[4] = cm.recall();
			obj[5] = cm.fMeasure();

			dataMT[i] = obj;
		}

		return new MTable(colNameMT, colTypeMT, dataMT);
	}
}
