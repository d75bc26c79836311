/*
 * The matrix is built once, in the table constructor; every measure afterwards only reads it. True
 * and false positive and negative counts are sums over the chosen class's row and column, the
 * rates are ratios of two such counts, and fMeasure combines precision and recall.
 */
package com.aliyun.odps.xlib.classification.evaluation;

import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Confusion matrix of a classifier: m_ConfusionMatrix[actual][predicted] holds the (weighted)
 * number of samples, classes in the order of m_ClassNames. The per-class measures take the class
 * index as the positive class; the measures without an index are those of class 0.
 */
public class ConfusionMatrix {
	Object[] m_ClassNames;
	int m_NumClasses;
	double m_Correct;
	double m_Incorrect;
	double m_WithClass;
	/**
	 * Never set in this class, so threshold() returns NaN for a matrix read from a table.
	 */
	double m_threhold = Double.NaN;
	double[][] m_ConfusionMatrix;

	/**
	 * Leaves every field at its default: accuracy then gives NaN, and measures that index the null
	 * matrix throw.
	 */
	ConfusionMatrix() {
	}

	/**
	 * Reads a table whose first column is the actual label, the second the predicted one and an
	 * optional third the sample weight; classes are the distinct labels in sorted order.
	 */
	public ConfusionMatrix(String tableName, String[] partitions, JobEventListener jel) throws Exception {
		OdpsTable table = new OdpsTable(tableName);
		// Only the first partition given is read; with none, null is passed.
		String partition = partitions == null || partitions.length == 0 ? null : partitions[0];
		OdpsTableInputStream in = new OdpsTableInputStream(table, partition);
		ArrayList r = in.getRecordTemplate();
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		TreeSet<String> names = new TreeSet<String>();
		while (in.read(r)) {
			// Rows missing either label are skipped and count toward nothing, not even the total.
			if (r.get(0) == null || r.get(1) == null) {
				continue;
			}
			// Without a third column, or with a null weight, a row counts once; a non-numeric
			// third column makes the cast throw.
			double w = r.size() > 2 && r.get(2) != null ? ((Number) r.get(2)).doubleValue() : 1.0;
			rows.add(new Object[] {String.valueOf(r.get(0)), String.valueOf(r.get(1)), w});
			names.add(String.valueOf(r.get(0)));
			names.add(String.valueOf(r.get(1)));
		}
		in.close();
		// Classes come from both columns in string order, so a label that is only ever predicted
		// still gets a row; for example "9" and "10" sort as "10", "9".
		m_ClassNames = names.toArray();
		m_NumClasses = m_ClassNames.length;
		m_ConfusionMatrix = new double[m_NumClasses][m_NumClasses];
		// indexOf is a linear search, so filling the matrix costs rows times classes.
		ArrayList<String> index = new ArrayList<String>(names);
		for (Object[] row : rows) {
			int a = index.indexOf(row[0]);
			int p = index.indexOf(row[1]);
			double w = (Double) row[2];
			// For example rows (a,a,1), (a,b,2), (b,b,1) give [[1,2],[0,1]], with 2 correct and 2
			// incorrect, so accuracy is 0.5.
			m_ConfusionMatrix[a][p] += w;
			if (a == p) {
				m_Correct += w;
			} else {
				m_Incorrect += w;
			}
		}
		m_WithClass = m_Correct + m_Incorrect;
	}

	public Object[] getClassNames() {
		return m_ClassNames;
	}

	/**
	 * The array itself is returned, so changing it alters the per-class measures but not accuracy,
	 * which uses the sums kept at construction.
	 */
	public double[][] getMatrix() {
		return m_ConfusionMatrix;
	}

	public double threshold() {
		return m_threhold;
	}

	/** Share of correctly classified samples. */
	public double accuracy() {
		return m_WithClass == 0 ? Double.NaN : m_Correct / m_WithClass;
	}

	public double numTruePositives(int classIndex) {
		return m_ConfusionMatrix[classIndex][classIndex];
	}

	public double numFalseNegatives(int classIndex) {
		double n = 0;
		for (int j = 0; j < m_NumClasses; j++) {
			if (j != classIndex) {
				n += m_ConfusionMatrix[classIndex][j];
			}
		}
		return n;
	}

	public double numFalsePositives(int classIndex) {
		double n = 0;
		for (int i = 0; i < m_NumClasses; i++) {
			if (i != classIndex) {
				n += m_ConfusionMatrix[i][classIndex];
			}
		}
		return n;
	}

	/**
	 * Everything outside the class's row and column; for class 0 of the example matrix that is 1,
	 * beside TP 1, FN 2, FP 0.
	 */
	public double numTrueNegatives(int classIndex) {
		double n = 0;
		for (int i = 0; i < m_NumClasses; i++) {
			for (int j = 0; j < m_NumClasses; j++) {
				if (i != classIndex && j != classIndex) {
					n += m_ConfusionMatrix[i][j];
				}
			}
		}
		return n;
	}

	private static double ratio(double a, double b) {
		// Gives 0 rather than NaN when both counts are 0, for example the precision of a class
		// that is never predicted.
		return a + b == 0 ? 0 : a / (a + b);
	}

	/**
	 * For class 0 of the example this is 1/(1+2), about 0.33, while precision is 1/(1+0) = 1.
	 */
	public double truePositiveRate(int classIndex) {
		return ratio(numTruePositives(classIndex), numFalseNegatives(classIndex));
	}

	public double falseNegativeRate(int classIndex) {
		return ratio(numFalseNegatives(classIndex), numTruePositives(classIndex));
	}

	public double falsePositiveRate(int classIndex) {
		return ratio(numFalsePositives(classIndex), numTrueNegatives(classIndex));
	}

	public double trueNegativeRate(int classIndex) {
		return ratio(numTrueNegatives(classIndex), numFalsePositives(classIndex));
	}

	public double precision(int classIndex) {
		return ratio(numTruePositives(classIndex), numFalsePositives(classIndex));
	}

	public double recall(int classIndex) {
		return truePositiveRate(classIndex);
	}

	public double fMeasure(int classIndex) {
		double p = precision(classIndex);
		double r = recall(classIndex);
		// For class 0 of the example, 2*1*(1/3)/(4/3) = 0.5; zero when precision and recall are
		// both 0.
		return p + r == 0 ? 0 : 2 * p * r / (p + r);
	}

	/**
	 * Class 0 is the first label in sorted order, which need not be the label meant as positive.
	 */
	public double truePositiveRate() {
		return truePositiveRate(0);
	}

	public double falseNegativeRate() {
		return falseNegativeRate(0);
	}

	public double falsePositiveRate() {
		return falsePositiveRate(0);
	}

	public double precision() {
		return precision(0);
	}

	public double recall() {
		return recall(0);
	}

	public double fMeasure() {
		return fMeasure(0);
	}
}
