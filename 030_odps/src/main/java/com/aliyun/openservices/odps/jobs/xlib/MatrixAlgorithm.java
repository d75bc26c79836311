/*
 * Builds matrix-task descriptions for singular value decomposition, column-wise table appending
 * and sparse-matrix import, and has a main that submits one partial SVD. Each builder creates a
 * MatrixTask, sets the method name that picks the operation, and fills an XLibProperties with
 * table names and options. It then returns the task unsubmitted. svdTask overloads without k build
 * a full_svd task; those with k build a partial_svd task. The static myProject is set only by main
 * and is not read by any builder.
 */
package com.aliyun.openservices.odps.jobs.xlib;

import com.aliyun.openservices.odps.Account;
import com.aliyun.openservices.odps.ODPSConnection;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.jobs.Job;
import com.aliyun.openservices.odps.jobs.Property;
import com.aliyun.openservices.odps.jobs.Task;
import com.aliyun.openservices.odps.jobs.xlib.internal.MatrixTask;
import com.aliyun.openservices.odps.jobs.xlib.internal.XLibProperties;

public class MatrixAlgorithm {

	// main 中运行任务所用的项目
	static Project myProject;

	public static Task svdTask(String TablenameA, String TablenameU,
			String TablenameS, String TablenameV) {
		// Passes no column selection and no partition, so the full SVD is given only the four
		// table names.
		return svdTask(TablenameA, TablenameU, TablenameS, TablenameV,
				(String) null, (String) null);
	}

	public static Task svdTask(String TablenameA, String TablenameU,
			String TablenameS, String TablenameV, String SelectedCol,
			String InputTablePartition) {
		MatrixTask t = new MatrixTask("matrixtask");
		t.setMethod("full_svd");

		XLibProperties prop = new XLibProperties();
		prop.addProperty(new Property("A", TablenameA));
		prop.addProperty(new Property("U", TablenameU));
		prop.addProperty(new Property("S", TablenameS));
		prop.addProperty(new Property("V", TablenameV));
		// Empty strings are skipped here, whereas partial_svd checks only for null. The key is
		// "SelectedCol" here but "selectedcol" in partial_svd.
		if (SelectedCol != null && !SelectedCol.isEmpty()) {
			// columns used for the computation
			prop.addProperty(new Property("SelectedCol", SelectedCol));
		}
		if (InputTablePartition != null && !InputTablePartition.isEmpty()) {
			// partitions of the input table used for the computation
			prop.addProperty(new Property("InputTablePartitionListStr",
					InputTablePartition));
		}

		t.setProperties(prop);
		return t;
	}

	public static Task svdTask(String TablenameA, String TablenameU,
			String TablenameS, String TablenameV, int k) {
		// The default tolerance is 1e-6; this overload and the one below add no partition or
		// column selection.
		return svdTask(TablenameA, TablenameU, TablenameS, TablenameV, k, 1e-6,
				(String) null, (String) null);
	}

	public static Task svdTask(String TablenameA, String TablenameU,
			String TablenameS, String TablenameV, int k, double tol) {
		return svdTask(TablenameA, TablenameU, TablenameS, TablenameV, k, tol,
				(String) null, (String) null);
	}

	/**
	 * The last two parameters are partitionList then selectedCol, the reverse of the full-SVD
	 * overload's SelectedCol then InputTablePartition, so swapping them compiles silently.
	 */
	public static Task svdTask(String TablenameA, String TablenameU,
			String TablenameS, String TablenameV, int k, double tol,
			String partitionList, String selectedCol) {
		MatrixTask t = new MatrixTask("matrixtask");
		t.setMethod("partial_svd");

		XLibProperties prop = new XLibProperties();

		prop.addProperty(new Property("A", TablenameA));
		prop.addProperty(new Property("U", TablenameU));
		prop.addProperty(new Property("S", TablenameS));
		prop.addProperty(new Property("V", TablenameV));
		// Example: k=100 and tol=1e-6 are sent as "100" and "1.0E-6", the text Integer.toString
		// and Double.toString give.
		prop.addProperty(new Property("k", Integer.toString(k)));
		prop.addProperty(new Property("tol", Double.toString(tol)));
		// Only null is filtered, so an empty string is still sent as apartitionlist; the same
		// holds for selectedcol below.
		if (partitionList != null) {
			prop.addProperty(new Property("apartitionlist", partitionList));
		}

		if (selectedCol != null) {
			prop.addProperty(new Property("selectedcol", selectedCol));
		}

		t.setProperties(prop);
		return t;
	}

	// 矩阵粘贴工具
	// output <String>
	// left <String>
	// right <String>
	// rename <String>
	@SuppressWarnings("deprecation")
	public static Task appendTableTask(String left, String right, String output) {
		// Column selections, partitions and rename are null here and are skipped by the full
		// builder.
		return appendTableTask(left, null, null, right, null, null, output,
				null);
	}

	@SuppressWarnings("deprecation")
	public static Task appendTableTask(String left, String leftSelectedCol,
			String right, String rightSelectedCol, String output, String rename) {
		return appendTableTask(left, leftSelectedCol, null, right,
				rightSelectedCol, null, output, rename);
	}

	@SuppressWarnings("deprecation")
	public static Task appendTableTask(String left, String leftSelectedCol,
			String leftPartition, String right, String rightSelectedCol,
			String rightPartition, String output, String rename) {
		MatrixTask t = new MatrixTask("matrixtask");
		t.setMethod("append_table");

		XLibProperties prop = new XLibProperties();

		// left, right and output are always added, even when null; each optional setting is added
		// only when non-empty.
		prop.addProperty(new Property("left", left));
		if (leftSelectedCol != null && !leftSelectedCol.isEmpty()) {
			prop.addProperty(new Property("leftSelectedCol", leftSelectedCol));
		}
		if (leftPartition != null && !leftPartition.isEmpty()) {
			prop.addProperty(new Property("leftPartition", leftPartition));
		}

		prop.addProperty(new Property("right", right));
		if (rightSelectedCol != null && !rightSelectedCol.isEmpty()) {
			prop.addProperty(new Property("rightSelectedCol", rightSelectedCol));
		}
		if (rightPartition != null && !rightPartition.isEmpty()) {
			prop.addProperty(new Property("rightPartition", rightPartition));
		}

		prop.addProperty(new Property("output", output));
		if (rename != null && !rename.isEmpty()) {
			prop.addProperty(new Property("rename", rename));
		}

		t.setProperties(prop);
		return t;
	}

	// 导入稀疏矩阵
	// srcTableName 输入表
	// mapTableName 映射表
	// destTableName 导入后的表
	// pairSetDelim 分割元组的分隔符
	// pairDelim 分割元组内部的分隔符
	// selectedCol 选取的列
	@SuppressWarnings("deprecation")
	public static Task importSparseMatrixTask(String inputTableName,
			String outputMapTableName, String outputTableName,
			String pairSetDelim, String pairDelim, int selectedCol) {
		// All six entries are added with no checks. selectedCol goes through String.valueOf, so 2
		// becomes "2" and a negative index is sent as is.
		MatrixTask t = new MatrixTask("matrixtask");
		t.setMethod("import_sparse_matrix");

		XLibProperties prop = new XLibProperties();
		prop.addProperty(new Property("srcTableName", inputTableName));
		prop.addProperty(new Property("mapTableName", outputMapTableName));
		prop.addProperty(new Property("destTableName", outputTableName));
		prop.addProperty(new Property("pairSetDelim", pairSetDelim));
		prop.addProperty(new Property("pairDelim", pairDelim));
		prop.addProperty(new Property("selectedCol", String
				.valueOf(selectedCol)));

		t.setProperties(prop);
		return t;
	}


	/**
	 * Runs a partial SVD of rank 100 with the default tolerance against myProject, the project
	 * odps.project.name at odps.endpoint as the account odps.access.id/odps.access.key (system
	 * properties).
	 */
	public static void main(String[] args) throws Exception {
		// System.getProperty returns null for any property that is not set, and that null is
		// passed on unchanged to the connection, account and project.
		myProject = new Project(new ODPSConnection(System.getProperty("odps.endpoint"), new Account("aliyun",
				System.getProperty("odps.access.id"), System.getProperty("odps.access.key"))),
				System.getProperty("odps.project.name"));
		String iTable = "tableA";
		String cTableU = "tableU";
		String cTableS = "tableS";
		String cTableV = "tableV";
		// The five-argument overload resolves to partial_svd with k=100, tol 1e-6, and no
		// partition list or column selection.
		Task t = svdTask(iTable, cTableU, cTableS, cTableV, 100);
		// Job.run submits the task against myProject; any exception it throws leaves main through
		// its throws clause.
		Job.run(myProject, t);

	}
}
