/*
 * Bundles a ROC curve, a lift chart, a recall-precision curve and a thresholded confusion matrix,
 * and moves them to and from a one-column string table. toMTable writes one row for each of the
 * three curves, with an empty string for any missing curve, then three more rows when a
 * ProbConfusionMatrix is present. load reads such an ODPS table back, accepts only 3 or 6 rows,
 * and deserializes each part by its row position, so the row order written in toMTable is the
 * order load relies on. simplify forwards to each part that is present.
 */
package com.aliyun.odps.xlib.classification.evaluation;

import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.util.ArrayList;

public class ProbEvaluation {
	RocCurve rocCurve;
	LiftChart liftChart;
	RecallPrecisionCurve recallPrecisionCurve;
	ProbConfusionMatrix binaryConfusionMatrix;

	public ProbEvaluation() {
		rocCurve = null;
		liftChart = null;
		recallPrecisionCurve = null;
		binaryConfusionMatrix = null;
	}

	/**
	 * Row counts load accepts: 3 for the curves alone, 6 when the confusion matrix's three strings
	 * follow; the last entry also caps how many rows load reads.
	 */
	private static final int[] HISTORYROWNUMBER = new int[] { 3, 6 };

	/**
	 * Builds a single String column named colData whose rows are ROC, lift, recall-precision, then
	 * the confusion matrix strings.
	 */
	public MTable toMTable() throws Exception {
		Class[] colTypeMT = new Class[1];
		colTypeMT[0] = String.class;
		String[] colNameMT = new String[1];
		colNameMT[0] = "colData";
		
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		// Absent curves still take an empty-string row so each part keeps a fixed position for
		// load.
		String row1 = "", row2 = "", row3 = "";
		String[] row4 = null;

		if (getRocCurve() != null) {
			row1 = RocCurve.serialize(getRocCurve());
		}
		if (getLiftChart() != null) {
			row2 = LiftChart.serialize(getLiftChart());
		}
		if (getRecallPrecisionCurve() != null) {
			row3 = RecallPrecisionCurve.serialize(getRecallPrecisionCurve());
		}
		if (getProbConfusionMatrix() != null) {
			row4 = ProbConfusionMatrix.serialize(getProbConfusionMatrix());
		}
		
		rows.add(new Object[] {row1});
		rows.add(new Object[] {row2});
		rows.add(new Object[] {row3});
		// The confusion matrix adds its three strings only when present, giving a table of 3 or 6
		// rows.
		if (row4 != null) {
			for(int i=0;i<row4.length;i++) {
				rows.add(new Object[] {row4[i]});
			}
		}
		
		Object[][] dataMT = new Object[rows.size()][2];

		for (int i = 0; i < rows.size(); i++) {
			dataMT[i]=rows.get(i);
		}
		return new MTable(colNameMT, colTypeMT, dataMT);
	}

	public void simplify() {
		if (getRocCurve() != null) {
			getRocCurve().simplify();
		}
		if (getLiftChart() != null) {
			getLiftChart().simplify();
		}
		if (getRecallPrecisionCurve() != null) {
			getRecallPrecisionCurve().simplify();
		}
		if (getProbConfusionMatrix() != null) {
			getProbConfusionMatrix().simplify();
		}
	}

	/**
	 * The table must have exactly one column, named coldata in any letter case, of String type.
	 */
	public static ProbEvaluation load(String tableName) throws Exception {
		if (tableName == null || tableName.length() == 0) {
			throw new Exception("table name e is empty");
		}
		OdpsTable ot = new OdpsTable(tableName);
		OdpsTableInputStream otis = new OdpsTableInputStream(ot);
		if (ot.getColNames().length != 1 || !ot.getColNames()[0].equalsIgnoreCase("coldata")
				|| ot.getDataColTypes()[0] != String.class) {
			throw new Exception("table is not graph table!");
		}
		ArrayList data = new ArrayList();

		ArrayList rec = otis.getRecordTemplate();
		int count = 0;
		// Reads at most 6 rows, stopping early at end of table; count ends as the number of rows
		// read, so a longer table yields 6 and its extra rows are ignored.
		for (count = 0; count < HISTORYROWNUMBER[HISTORYROWNUMBER.length - 1]; count++) {
			if(!otis.read(rec)) break;
			Object[] o = rec.toArray();
			data.add(o[0]);
		}
		otis.close();

		boolean isValid = false;
		// Only 3 or 6 rows pass; 0, 1, 2, 4 or 5 rows are rejected.
		for (int i = 0;i < HISTORYROWNUMBER.length;i++) {
			if (count == HISTORYROWNUMBER[i]) {
				isValid = true;
				break;
			}
		}

		if (!isValid) {
			throw new Exception("table is not invalid format");
		}
		ProbEvaluation mc = new ProbEvaluation();

		// 执行到这里已经可以确定表的合法性了
		String row1 = (String)data.get(0);
		String row2 = (String)data.get(1);
		String row3 = (String)data.get(2);
	
		//convert to class
		if (row1 != null && !row1.isEmpty()) {
			// An empty row leaves that part null; a curve that was serialized with null arrays was
			// written as "0", so it comes back as an object with empty arrays rather than null.
			mc.rocCurve = RocCurve.deserialize(row1);
		}
		if (row2 != null && !row2.isEmpty()) {
			mc.liftChart = LiftChart.deserialize(row2);
		}
		if (row3 != null && !row3.isEmpty()) {
			mc.recallPrecisionCurve = RecallPrecisionCurve.deserialize(row3);
		}
		// data.size() equals count here, so this branch runs only for six-row tables.
		if (data.size() >= HISTORYROWNUMBER[1]) {
			String[] tmp = new String[] { (String)data.get(3), (String)data.get(4), (String)data.get(5) };
			mc.binaryConfusionMatrix = ProbConfusionMatrix.deserialize(tmp);
		}
		return mc;
	}

	public RocCurve getRocCurve() {
		return rocCurve;
	}

	public LiftChart getLiftChart() {
		return liftChart;
	}

	public RecallPrecisionCurve getRecallPrecisionCurve() {
		return recallPrecisionCurve;
	}

	public ProbConfusionMatrix getProbConfusionMatrix() {
		return binaryConfusionMatrix;
	}

}
