/*
 * Builds parameter strings for distributed MPI jobs that sort, rank and take percentiles of table
 * columns, and submits them through MPIExecutor.syncExec. It then stitches the resulting tables
 * together. Public entry points validate column indices, fill defaults from the enums and constant
 * fields, describe input and output tables as JSON via OdpsInputData and OdpsOutputData, and size
 * the instance count from row and column counts. Each of them throws when the job status is not
 * SUCCESS. percentile can decode a Base64 little-endian job result into a list, while the
 * sort_rank variants write a rank table and a quantile table. The multi-column helpers run
 * sort_rank into temporary tables, merge them with DataTools and drop the temporaries, and the
 * ranking-list methods copy the merge into the target table with SQL.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MpiJobResult;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.util.DataInputStream_LittleEndian;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;


/**
 * Holder of static entry points only; every method is static, and the public constructor adds
 * nothing.
 */
public class OdpsTableSort {
	public OdpsTableSort() {
	}

	/**
	 * Rounding choice sent to the jobs by its enum name (for example "floor"); nothing in this
	 * class applies it itself.
	 */
	public enum RoundMode {
		ceil, floor, round
	}

	/**
	 * Choice sent by name in the sort_rank parameter string; defaultTies (low) replaces a null
	 * argument.
	 */
	public enum Ties {
		high, low, mean, dense, order
	}

	/**
	 * Substituted when sort_rank or the general sort receives a null RoundMode.
	 */
	private static final RoundMode defaultRoundMode = RoundMode.floor;
	/**
	 * Ascending marker used for every group column in the comparator rule and as the fallback rule
	 * for each selected column.
	 */
	private static final String defaultGroupSortRule = "+";
	/**
	 * Placeholder written into the space-separated parameter strings wherever an output table or
	 * index list is absent, so every field keeps its position and none is blank.
	 */
	private static final String defaultEmpty = "emptytablestr";
	private static final Ties defaultTies = Ties.low;
	/**
	 * Job name passed to MPIExecutor.syncExec by the general sort method.
	 */
	private static final String method4sort = "sort_rank_group";

	/**
	 * Convenience overload that fixes the rounding mode to floor.
	 */
	public static List<Object> percentile(String inputTableName, int selectedColIndex, String[] inputTablePartitions,
			String expression, String rankTableName, int rankNum, PrintStream ps) throws Exception {
		return percentile(inputTableName, selectedColIndex, inputTablePartitions, expression, rankTableName, rankNum,
				RoundMode.floor, ps);
	}

	/**
	 * Runs the percentile MPI job on one double, bigint or datetime column, optionally filtered by
	 * a row expression. With rankTableName set, results go to that table and null is returned.
	 * Otherwise the first non-empty detail in the job result is Base64-decoded and read as rankNum
	 * + 1 little-endian values of the column's type. Example: rankNum 4 on a bigint column returns
	 * five Long values.
	 */
	public static List<Object> percentile(String inputTableName, int selectedColIndex, String[] inputTablePartitions,
			String expression, String rankTableName, int rankNum, RoundMode roundMode, PrintStream ps) throws Exception {
		// A missing filter becomes the constant expression "1", which is still serialized through
		// LogicFuncUtil below like any other expression.
		if (expression == null || expression.isEmpty()) {
			expression = "1";
		}
		final OdpsTable inputTable = new OdpsTable(inputTableName);
		final String[] colNames = inputTable.getColNames();
		final Class[] colTypes = inputTable.getTypes();
		// The selected column comes first, and every other column the expression refers to follows
		// once. The job therefore reads only these columns, and the expression can resolve them by
		// name. Example: selected column b, with an expression on a and b, gives [b, a].
		String[] tmpColNames = OrderStat.getColNames(expression, colNames);
		ArrayList<String> colList = new ArrayList<String>();
		colList.add(colNames[selectedColIndex]);
		for (int i = 0; i < tmpColNames.length; ++i) {
			if (!colNames[selectedColIndex].equals(tmpColNames[i])) {
				colList.add(tmpColNames[i]);
			}
		}

		String[] selectColNames = colList.toArray(new String[0]);
		final OdpsInputData inputTableJson = new OdpsInputData(inputTableName, inputTablePartitions, selectColNames);

		// Fails before any type check, sizing or job submission when the selected partitions hold
		// no rows.
		if (inputTableJson.getRowSize() <= 0) {
			throw new Exception("input table is empty!");
		}
		String typeStr;
		// The column type picks the type tag sent to the job and, later, how each decoded value is
		// read back.
		Class type = colTypes[selectedColIndex];
		if (type == Double.class) {
			typeStr = "double";
		} else if (type == Long.class) {
			typeStr = "bigint";
		} else if (type == Date.class) {
			typeStr = "datetime";
		} else {
			throw new Exception("input col only support double,bigint and datetime!");
		}

		// The limit is tighter when values come back inline than when they are written to a table.
		// Because both checks use >=, rankNum may be 1 to 49999 inline and 1 to 99999 with a rank
		// table.
		if (rankTableName == null || rankTableName.isEmpty()) {
			if (rankNum < 1 || rankNum >= 50000) {
				throw new Exception("rankNum should between 1 to 50000!");
			}
		} else {
			if (rankNum < 1 || rankNum >= 100000) {
				throw new Exception("rankNum should between 1 to 100000!");
			}
		}

		final SimpleDateFormat defaultSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Fields are joined by the control character 1 in the fixed order the job expects: input
		// JSON, type tag, column name, rankNum, rounding-mode name and serialized expression. The
		// optional output table JSON comes last.
		StringBuilder parameters = new StringBuilder();
		parameters.append(inputTableJson.toJson());
		parameters.append((char) 1);
		parameters.append(typeStr);
		parameters.append((char) 1);
		parameters.append(colNames[selectedColIndex]);
		parameters.append((char) 1);
		parameters.append(rankNum);
		parameters.append((char) 1);
		parameters.append(roundMode);
		parameters.append((char) 1);
		parameters.append(LogicFuncUtil.serializedCreate(expression, selectColNames));

		// The output table receives one row per quantile, holding the column name, the quantile as
		// a double and a value typed like the input column.
		if (rankTableName != null && !rankTableName.trim().isEmpty()) {
			OdpsOutputData outdt = new OdpsOutputData(rankTableName, null,
					new String[] { "colname", "quantile", "value" }, new Class[] { String.class, Double.class, type });
			parameters.append((char) 1);
			parameters.append(outdt.toJson());
		}

		// The instance count grows with the record count through getInstanceCount4Sort; more than
		// 2000 instances makes the method refuse the job.
		int instance = getInstanceCount4Sort(inputTableJson.getRecordCount());

		if (instance > 2000) {
			throw new Exception("input table is too big!");
		}

		String[] calcResult = new String[1];
		// Blocks until the job ends. calcResult[0] receives the job's result text, which is used
		// for decoding on success and in the message on failure.
		final Instance.TaskStatus result = MPIExecutor.syncExec("percentile", parameters.toString(), 100, 2000,
				instance, "package://odps_xlib_mpi_matrix/mpisortrankgroupexe", calcResult, null, ps);

		if (result.getStatus() == Instance.TaskStatus.Status.SUCCESS) {
			// With an output table the values already live in that table, so nothing is returned.
			if (rankTableName != null && !rankTableName.isEmpty()) {
				return null;
			}

			if (calcResult[0] != null && !calcResult[0].isEmpty()) {
			} else {
				throw new Exception("result is empty!");
			}
			//job success and have result
			String resultText = null;
			// Only the first entry whose detail is non-empty is used; when no entry has a detail
			// the method returns null.
			MpiJobResult mjr = new MpiJobResult(calcResult[0]);
			for (int i = 0; i < mjr.getSize(); ++i) {
				if (mjr.get(i).getDetail().length() != 0) {
					resultText = mjr.get(i).getDetail();
					break;
				}
			}
			if (resultText == null || resultText.isEmpty()) {
				return null;
			}
			//decode from base64
			InputStream is = new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(resultText));
			BufferedInputStream bis = new BufferedInputStream(is, 1024 * 1024);
			DataInputStream_LittleEndian cis = new DataInputStream_LittleEndian(bis);

			ArrayList<Object> rstList = new ArrayList<Object>();
			// Reads exactly rankNum + 1 values in the column's type. Datetime values arrive as
			// longs and are wrapped with new Date, which treats them as milliseconds since the
			// epoch.
			for (int i = 0; i < rankNum + 1; ++i) {
				if (Double.class == type) {
					rstList.add(cis.readDouble());
				} else if (Long.class == type)
					rstList.add(cis.readLong());
				else if (Date.class == type) {
					rstList.add(new Date(cis.readLong()));
				}
			}
			cis.close();
			bis.close();
			is.close();
			return rstList;
		}

		//if job is failed
		throw new Exception("percentile job fail:" + calcResult[0]);
	}

	/**
	 * Overload without a progress listener; forwards null for it.
	 */
	public static void sort_rank(String inputTableName, String[] selectedPartitions, String[] idColNames,
			String[] groupColNames, String[] sortColNames, int quantileNum, RoundMode roundMode, Ties ties,
			String rankTableName, String quantileTableName) throws Exception {
		sort_rank(inputTableName, selectedPartitions, idColNames, groupColNames, sortColNames, quantileNum, roundMode,
				ties, rankTableName, quantileTableName, null);
	}

	/**
	 * Name-based form: each id, group and sort column name is resolved to its index with
	 * XTable.findIndexFromName, and the index-based overload does the work. A null name array
	 * stays null there and is defaulted later.
	 */
	public static void sort_rank(String inputTableName, String[] selectedPartitions, String[] idColNames,
			String[] groupColNames, String[] sortColNames, int quantileNum, RoundMode roundMode, Ties ties,
			String rankTableName, String quantileTableName, JobEventListener jel) throws Exception {
		int[] sortColIndex = null;
		int[] idColIndex = null;
		int[] groupColIndex = null;
		XTable xt = new XTable(inputTableName);
		if (sortColNames != null) {
			sortColIndex = new int[sortColNames.length];
			for (int i = 0; i < sortColIndex.length; ++i) {
				sortColIndex[i] = xt.findIndexFromName(sortColNames[i]);
			}
		}

		if (idColNames != null) {
			idColIndex = new int[idColNames.length];
			for (int i = 0; i < idColIndex.length; ++i) {
				idColIndex[i] = xt.findIndexFromName(idColNames[i]);
			}
		}

		if (groupColNames != null) {
			groupColIndex = new int[groupColNames.length];
			for (int i = 0; i < groupColIndex.length; ++i) {
				groupColIndex[i] = xt.findIndexFromName(groupColNames[i]);
			}
		}
		sort_rank(inputTableName, selectedPartitions, idColIndex, groupColIndex, sortColIndex, quantileNum, roundMode,
				ties, rankTableName, quantileTableName, jel);
	}

	/**
	 * Index-based overload without a listener.
	 */
	public static void sort_rank(String inputTableName, String[] selectedPartitions, int[] idColIndex,
			int[] groupColIndex, int[] sortColIndex, int quantileNum, RoundMode roundMode, Ties ties,
			String rankTableName, String quantileTableName) throws Exception {
		sort_rank(inputTableName, selectedPartitions, idColIndex, groupColIndex, sortColIndex, quantileNum, roundMode,
				ties, rankTableName, quantileTableName, null);
	}

	/**
	 * Ranks double sort columns, optionally within groups. rankTableName receives the id and group
	 * columns followed by one "<name>_rk" double column per sort column. quantileTableName
	 * receives the group columns plus colname, percentile and pctvalue. Inputs over 10,000,000
	 * rows run the sortandrank job of one package, smaller ones the groupby job of another, and
	 * each path derives its instance count differently.
	 */
	public static void sort_rank(String inputTableName, String[] selectedPartitions, int[] idColIndex,
			int[] groupColIndex, int[] sortColIndex, int quantileNum, RoundMode roundMode, Ties ties,
			String rankTableName, String quantileTableName, JobEventListener jel) throws Exception {
		final OdpsTable inputTable = new OdpsTable(inputTableName);
		final int colNum = inputTable.getColNum();

		//默认列只有sortCol，不做groupby
		if (idColIndex == null)
			idColIndex = new int[0];
		// From here on the id and group lists are non-null, which concat below requires.
		if (groupColIndex == null)
			groupColIndex = new int[0];
		// A null or empty sort list means every column, 0 to colNum - 1. All of them must then be
		// double, or the type check below throws.
		if (sortColIndex == null || sortColIndex.length == 0) {
			//当sortColIndex为空时，对所有列排序
			sortColIndex = new int[colNum];
			for (int i = 0; i < sortColIndex.length; ++i) {
				sortColIndex[i] = i;
			}
		}

		// Accepts 1 to 100000 inclusive.
		if (quantileNum < 1 || quantileNum > 100000) {
			throw new Exception("quantileNum should be between 1 to 100000!");
		}
		if (roundMode == null) {
			roundMode = defaultRoundMode;
		}
		if (ties == null) {
			ties = defaultTies;
		}

		//判断index是否有重复！
		Integer[] selectedCols4IDI = new Integer[idColIndex.length];
		for (int i = 0; i < idColIndex.length; ++i) {
			selectedCols4IDI[i] = idColIndex[i];
		}
		Integer[] selectedCols4GroupByI = new Integer[groupColIndex.length];
		for (int i = 0; i < groupColIndex.length; ++i) {
			selectedCols4GroupByI[i] = groupColIndex[i];
		}
		Integer[] selectedCols4SortI = new Integer[sortColIndex.length];
		for (int i = 0; i < sortColIndex.length; ++i) {
			selectedCols4SortI[i] = sortColIndex[i];
		}
		TreeSet<Integer> checkIndex = new TreeSet<Integer>();
		checkIndex.addAll(Arrays.asList(selectedCols4IDI));
		checkIndex.addAll(Arrays.asList(selectedCols4GroupByI));
		checkIndex.addAll(Arrays.asList(selectedCols4SortI));

		if (checkIndex.size() != selectedCols4IDI.length + selectedCols4GroupByI.length + selectedCols4SortI.length) {
			throw new Exception("there are Duplicate col index!");
		}

		String[] colNames = inputTable.getColNames();
		Class[] colTypes = inputTable.getTypes();

		for (int i = 0; i < idColIndex.length; ++i) {
			if (idColIndex[i] < 0 || idColIndex[i] >= colNum) {
				throw new Exception("id col index error:" + idColIndex[i]);
			}
		}

		for (int i = 0; i < groupColIndex.length; ++i) {
			if (groupColIndex[i] < 0 || groupColIndex[i] >= colNum) {
				throw new Exception("group col index error:" + groupColIndex[i]);
			}
		}

		// Joins the sort column names with character 1 and requires every sort column to be
		// double.
		StringBuilder colNamesSbd = new StringBuilder();
		for (int i = 0; i < sortColIndex.length; ++i) {
			char c = 1;
			colNamesSbd.append(colNames[sortColIndex[i]]);
			if (i != sortColIndex.length - 1) {
				colNamesSbd.append(c);
			}
			if (colTypes[sortColIndex[i]] != Double.class) {
				throw new Exception("col " + colNames[sortColIndex[i]] + " is not double type!");
			}
			if (sortColIndex[i] < 0 || sortColIndex[i] >= colNum) {
				throw new Exception("select col index error:" + sortColIndex[i]);
			}
		}

		// Id columns precede group columns. This order fixes both the rank table layout and the
		// group positions computed further down.
		int[] idGroupIndex = concat(idColIndex, groupColIndex);

		if (idGroupIndex == null) {
			idGroupIndex = new int[0];
		}
		// The rank table holds the id and group columns with their input types, then one double
		// per sort column. Each rank column is named after its sort column with "_rk" appended,
		// e.g. price becomes price_rk.
		final String[] sortTableColNames = new String[idGroupIndex.length + sortColIndex.length];
		final Class[] sortTableColTypes = new Class[idGroupIndex.length + sortColIndex.length];
		for (int i = 0; i < idGroupIndex.length; ++i) {
			sortTableColNames[i] = colNames[idGroupIndex[i]];
			sortTableColTypes[i] = colTypes[idGroupIndex[i]];
		}
		for (int i = 0; i < sortColIndex.length; ++i) {
			//考虑sortcol会和groupcol重复！！！
			sortTableColNames[idGroupIndex.length + i] = colNames[sortColIndex[i]] + "_rk";
			sortTableColTypes[idGroupIndex.length + i] = Double.class;
		}
		final OdpsOutputData sortedTable = new OdpsOutputData(rankTableName, sortTableColNames, sortTableColTypes);

		//quantileTable存group的
		String[] rankTableColNames = new String[groupColIndex.length + 3];
		Class[] rankTableColTypes = new Class[groupColIndex.length + 3];

		for (int i = 0; i < groupColIndex.length; ++i) {
			rankTableColNames[i] = colNames[groupColIndex[i]];
			rankTableColTypes[i] = colTypes[groupColIndex[i]];
		}
		rankTableColNames[groupColIndex.length + 0] = "colname";
		rankTableColTypes[groupColIndex.length + 0] = String.class;
		rankTableColNames[groupColIndex.length + 1] = "percentile";
		rankTableColTypes[groupColIndex.length + 1] = Double.class;
		rankTableColNames[groupColIndex.length + 2] = "pctvalue";
		rankTableColTypes[groupColIndex.length + 2] = Double.class;

		final OdpsOutputData quantileTable = new OdpsOutputData(quantileTableName, rankTableColNames, rankTableColTypes);

		// The input descriptor covers only the sort columns; id and group columns travel in the
		// separate descriptors appended below.
		final OdpsInputData inputTableJson = new OdpsInputData(inputTableName, selectedPartitions, sortColIndex);

		if (inputTableJson.getRowSize() <= 0) {
			throw new Exception("input table is empty!");
		}

		// More than 10,000,000 rows selects the sortandrank path below instead of the groupby
		// path.
		boolean isBigTable = false;
		if (inputTableJson.getRowSize() > 10000000)
			isBigTable = true;

		int startIndex = 1;
		// Space-separated fields in fixed order: input JSON, rank table JSON, quantile table JSON,
		// sort names, quantileNum, the rounding and ties names, then the constant 1. The sort
		// names are joined with character 1 rather than a space so that they stay a single field.
		StringBuilder parameters = new StringBuilder();
		parameters.append(inputTableJson.toJson());
		parameters.append(" ");
		parameters.append(sortedTable.toJson());
		parameters.append(" ");
		parameters.append(quantileTable.toJson());
		parameters.append(" ");
		parameters.append(colNamesSbd.toString());
		parameters.append(" ");
		parameters.append(quantileNum);
		parameters.append(" ");
		parameters.append(roundMode);
		parameters.append(" ");
		parameters.append(ties);
		parameters.append(" ");
		parameters.append(startIndex);

		// Trailing fields are present only when id or group columns exist. They are a descriptor
		// of the id-plus-group columns and, if there are group columns, a group-only descriptor
		// plus the positions of the group columns within the id-plus-group list, joined by "#".
		// Example: id [0,4] and group [2,3] give positions "2#3".
		if (!arrayIsEmpty(idGroupIndex)) {
			parameters.append(" ");
			parameters.append(new OdpsInputData(inputTableName, selectedPartitions, idGroupIndex).toJson());
			if (!arrayIsEmpty(groupColIndex)) {
				StringBuilder groupColIndexSbd = new StringBuilder();
				for (int i = 0; i < groupColIndex.length; ++i) {
					groupColIndexSbd.append(commonSearch(idGroupIndex, groupColIndex[i]));
					groupColIndexSbd.append("#");
				}
				String groupColIndexStr = groupColIndexSbd.toString();
				if (groupColIndexStr.isEmpty()) {
					groupColIndexStr = defaultEmpty;
				} else
					groupColIndexStr = groupColIndexStr.substring(0, groupColIndexStr.length() - 1);

				parameters.append(" ");
				parameters.append(new OdpsInputData(inputTableName, selectedPartitions, groupColIndex).toJson());
				parameters.append(" ");
				parameters.append(groupColIndexStr);
			}
		}

		// Rows per instance are 50,000,000 without groups and 5,000,000 with groups, rounded up
		// and multiplied by the number of sort columns. Example: 25,000,000 grouped rows with 3
		// sort columns give 5 × 3 = 15 instances.
		if (isBigTable) {
			int NUMBER_PER_NODE_TEST = 0;
			if (groupColIndex == null || groupColIndex.length == 0) {
				NUMBER_PER_NODE_TEST = 50000000;
			} else {
				NUMBER_PER_NODE_TEST = 5000000;
			}
			int sizeInGroup = (int) (inputTableJson.getRowSize() / NUMBER_PER_NODE_TEST);

			if (inputTableJson.getRowSize() % (NUMBER_PER_NODE_TEST) != 0) {
				sizeInGroup += 1;
			}

			int instance = sizeInGroup * sortColIndex.length;

			if (instance > 2000) {
				throw new Exception("input table is too big!");
			}
			String[] calcResult = new String[1];
			if (jel != null) {
				// The listener is given the worker count plus one.
				jel.setInstanceNum(instance + 1);
			}
			final Instance.TaskStatus result = MPIExecutor.syncExec("sortandrank", parameters.toString(), 100, 6000,
					instance, "package://odps_xlib_mpi_matrix/mpisortrankgroupexe", calcResult, jel, null);

			if (result.getStatus() == Instance.TaskStatus.Status.SUCCESS) {

			} else {
				throw new Exception("job did not succeed, Status:" + result.getStatus());
			}
		} else {
			// Sizes instances by an estimate: rowSize × sortColumns × 32 bytes, divided by 1500 MB
			// minus 2 MB per unit of getColSize(), plus one. Example: 10,000,000 rows, 5 sort
			// columns and colSize 2 give 1,600,000,000 / 1,568,669,696 = 1, so 2 instances.
			int instanceNum = 0;
			long oneInstanceMem = 1500L * 1024L * 1024L;
			String method = "groupby";
			instanceNum = (int) (inputTableJson.getRowSize() * sortColIndex.length * 8L * 4L
					/ (oneInstanceMem - inputTableJson.getColSize() * 2L * 1024L * 1024L)) + 1;

			String[] calcResult = new String[1];
			if (jel != null) {
				jel.setInstanceNum(instanceNum + 1);
			}

			final Instance.TaskStatus result = MPIExecutor.syncExec(method, parameters.toString(), 100, 4000,
					instanceNum, "package://odps_xlib_mpi_matrix/mpimatrixexe", calcResult, jel, null);
			if (result.getStatus() == Instance.TaskStatus.Status.SUCCESS) {

			} else {
				throw new Exception("job did not succeed, Status:" + result.getStatus());
			}
		}
	}

	//step=1 means one col one step, step=2 means two col one step
	public static void sort_rank_by_step(String inputTableName, String[] selectedPartitions, int[] idColIndex,
			int[] groupColIndex, int[] sortColIndex, int rankNum, RoundMode roundMode, Ties ties, int colStep,
			String sortedTableName, String rankTableName) throws Exception {

		// Runs sort_rank on slices of colStep sort columns, each slice into its own pair of
		// temporary tables. The rank tables then go to DataTools.appendColumns into
		// sortedTableName, and the quantile tables go to DataTools.appendRows into rankTableName.
		// Example: 5 sort columns with colStep 2 give slices of 2, 2 and 1 columns, so three
		// sort_rank jobs run.
		ArrayList<String> tmpSortTableList = new ArrayList<String>();
		ArrayList<String> tmpRankTableList = new ArrayList<String>();
		try {
			ArrayList<Integer> sortColIndexList = new ArrayList<Integer>();
			int step = 0;
			//orignal sortcol number, if unset, then all
			int colNumber = 0;
			// Without sort columns the slices cover every column index of the input table.
			if (sortColIndex == null || sortColIndex.length == 0) {
				colNumber = new OdpsTable(inputTableName).getColNum();
			} else
				colNumber = sortColIndex.length;
			for (int i = 0; i < colNumber; i += colStep) {
				sortColIndexList.clear();
				for (int j = 0; j < colStep; j++) {
					if (i + j < colNumber) {
						if (sortColIndex == null || sortColIndex.length == 0) {
							//sortColIndex为空时直接使用列序号
							sortColIndexList.add(i + j);
						} else {
							sortColIndexList.add(sortColIndex[i + j]);
						}

					} else {
						break;
					}
				}
				int[] tmpSortColIndex = new int[sortColIndexList.size()];
				for (int j = 0; j < tmpSortColIndex.length; j++) {
					tmpSortColIndex[j] = sortColIndexList.get(j);
				}

				// Names are recorded before sort_rank runs, so a failing job's temporaries are
				// still dropped in the catch block.
				String tmpSortedTableName = XLibSession.getTempTableName();
				String tmpRankTableName = XLibSession.getTempTableName();
				tmpSortTableList.add(tmpSortedTableName);
				tmpRankTableList.add(tmpRankTableName);

				sort_rank(inputTableName, selectedPartitions, idColIndex, groupColIndex, tmpSortColIndex, rankNum,
						roundMode, ties, tmpSortedTableName, tmpRankTableName, null);

				step++;
			}

			String[] tmpSortedTables = tmpSortTableList.toArray(new String[tmpSortTableList.size()]);
			String[] tmpRankedTables = tmpRankTableList.toArray(new String[tmpRankTableList.size()]);
			// With id or group columns, every temporary rank table starts with those columns. The
			// first table is taken whole and each later one only from startIndex onward, so those
			// columns appear once. Example: one id and two group columns give startIndex 3.
			if ((groupColIndex != null && groupColIndex.length != 0)
					|| (idColIndex != null && idColIndex.length != 0)) {
				int startIndex = 0;
				if (idColIndex != null && idColIndex.length != 0) {
					startIndex += idColIndex.length;
				}
				if (groupColIndex != null && groupColIndex.length != 0) {
					startIndex += groupColIndex.length;
				}
				ArrayList<int[]> selectCols = new ArrayList<int[]>();
				// The first table gets a null selection, while every later table lists its columns
				// explicitly.
				selectCols.add(null);
				for (int i = 1; i < tmpSortTableList.size(); ++i) {
					int tmpColNumber = new OdpsTable(tmpSortTableList.get(i)).getColNum();
					int[] cols = new int[tmpColNumber - startIndex];
					for (int j = startIndex; j < tmpColNumber; ++j) {
						cols[j - startIndex] = j;
					}
					selectCols.add(cols);
				}
				DataTools.appendColumns(tmpSortedTables, selectCols, null, false, sortedTableName, null, "");
				DataTools.appendRows(tmpRankedTables, null, null, rankTableName, "");
			} else {
				DataTools.appendColumns(tmpSortedTables, null, null, false, sortedTableName, "");
				DataTools.appendRows(tmpRankedTables, null, null, rankTableName, "");
			}
			OdpsTable.dropTempTables(tmpSortTableList);
			OdpsTable.dropTempTables(tmpRankTableList);
		} catch (Exception ex) {
			OdpsTable.dropTempTables(tmpSortTableList);
			OdpsTable.dropTempTables(tmpRankTableList);
			throw ex;
		}
	}

	/**
	 * Ranks each sort column in its own sort_rank job, two at a time through
	 * parallelSortRankExecutor. It then builds one output holding the id and group columns,
	 * followed by each sort column's original input value and its rank. Optional appended input
	 * columns come last.
	 */
	public static void sortrank_v2(String inputTableName, int[] sortColIndex, String[] inputTablePartitionListStr,
			int[] idColIndex, int[] groupColIndex, int[] appendColIndex, int rankNum, RoundMode roundMode, Ties ties,
			String outputTableName, String outputTablePartitionListStr) throws Exception {
		// One temporary rank table and one temporary quantile table are created per sort column,
		// and each job sorts a single column.
		String[] sortedTableNames = new String[sortColIndex.length];
		String[] rankTableNames = new String[sortColIndex.length];
		ArrayList<int[]> sortColIndexList = new ArrayList<int[]>();
		for (int i = 0; i < sortColIndex.length; ++i) {
			sortedTableNames[i] = XLibSession.getTempTableName();
			rankTableNames[i] = XLibSession.getTempTableName();
			sortColIndexList.add(new int[] { sortColIndex[i] });
		}

		parallelSortRankExecutor(inputTableName, inputTablePartitionListStr, idColIndex, groupColIndex, sortColIndexList,
				rankNum, roundMode, ties, sortedTableNames, rankTableNames);

		// myLen counts the id plus group columns. It is also the position of the single _rk column
		// in each temporary rank table.
		int myLen = 0;
		if (idColIndex != null) {
			myLen += idColIndex.length;
		}
		if (groupColIndex != null) {
			myLen += groupColIndex.length;
		}

		ArrayList<int[]> selectCols = new ArrayList<int[]>();
		String[] mergeTables;
		// Without appended columns the merge list is [rank0, input, rank0, input, rank1, ...], of
		// length 2n + 1. Example: sort [3,5] gives tables [r0, in, r0, in, r1] and selections
		// [0..myLen-1], [3], [myLen], [5], [myLen].
		if (appendColIndex == null || appendColIndex.length == 0) {
			mergeTables = new String[sortColIndex.length * 2 + 1];
			mergeTables[0] = sortedTableNames[0];
			for (int i = 0; i < mergeTables.length - 2; i += 2) {
				mergeTables[i + 1] = inputTableName;
				mergeTables[i + 2] = sortedTableNames[i / 2];
			}
			int[] headIndex = new int[myLen];
			for (int i = 0; i < headIndex.length; ++i) {
				headIndex[i] = i;
			}
			selectCols.add(headIndex);
			for (int i = 1; i < mergeTables.length - 1; i += 2) {
				selectCols.add(new int[] { sortColIndex[i / 2] });
				selectCols.add(new int[] { myLen });
			}
		} else {
			// With appended columns, one extra input table at the end contributes appendColIndex.
			// The pair loop starts at 0 here but yields the same pairs as above.
			mergeTables = new String[sortColIndex.length * 2 + 2];
			mergeTables[0] = sortedTableNames[0];
			for (int i = 0; i < mergeTables.length - 2; i += 2) {
				mergeTables[i + 1] = inputTableName;
				mergeTables[i + 2] = sortedTableNames[i / 2];
			}
			mergeTables[mergeTables.length - 1] = inputTableName;
			int[] headIndex = new int[myLen];
			for (int i = 0; i < headIndex.length; ++i) {
				headIndex[i] = i;
			}
			selectCols.add(headIndex);
			for (int i = 0; i < mergeTables.length - 2; i += 2) {
				selectCols.add(new int[] { sortColIndex[i / 2] });
				selectCols.add(new int[] { myLen });
			}
			selectCols.add(appendColIndex);
		}

		// The output partition spec is passed straight through to the merge.
		DataTools.appendColumns(mergeTables, selectCols, null, false, outputTableName, null, outputTablePartitionListStr);

		OdpsTable.dropTempTables(sortedTableNames);
		OdpsTable.dropTempTables(rankTableNames);
	}

	/**
	 * Ranks through sort_rank into temporary tables and then interleaves input and rank columns by
	 * hard-coded positions, so the input needs at least 20 columns. The rank columns are renamed,
	 * and the result is inserted into outputTableName by SQL with three of the ranks cast to
	 * bigint.
	 */
	public static void sortrank4rankinglist(String inputTableName, int[] sortColIndex,
			String[] inputTablePartitionListStr, int[] idColIndex, int[] groupColIndex, int rankNum,
			RoundMode roundMode, Ties ties, String outputTableName, String outputTablePartitionListStr)
			throws Exception {
		String sortedTableName = XLibSession.getTempTableName();
		String rankTableName = XLibSession.getTempTableName();
		String outputTableNameTmp = XLibSession.getTempTableName();
		sort_rank(inputTableName, inputTablePartitionListStr, idColIndex, groupColIndex, sortColIndex, rankNum,
				roundMode, ties, sortedTableName, rankTableName, null);

		String[] mergeTables = null;
		ArrayList<int[]> selectCols = new ArrayList<int[]>();
		// The merged layout is input 0–4, rank column 6, input 6–9, rank columns 7 and 8, then
		// input 12–19, twenty columns in all.
		mergeTables = new String[5];
		mergeTables[0] = inputTableName;
		selectCols.add(new int[] { 0, 1, 2, 3, 4 });
		mergeTables[1] = sortedTableName;
		selectCols.add(new int[] { 6 });
		mergeTables[2] = inputTableName;
		selectCols.add(new int[] { 6, 7, 8, 9 });
		mergeTables[3] = sortedTableName;
		selectCols.add(new int[] { 7, 8 });
		mergeTables[4] = inputTableName;
		selectCols.add(new int[] { 12, 13, 14, 15, 16, 17, 18, 19 });

		DataTools.appendColumns(mergeTables, selectCols, null, false, outputTableNameTmp, null,
				outputTablePartitionListStr);

		// Rank columns carry their sort column's name plus _rk; these renames give the names the
		// SQL below selects.
		String oldColNames[] = { "idx_neg_rk", "chg_idx_neg_rk", "chg_idx_rk" };
		String newColNames[] = { "idx_rank", "idx_up_rank", "idx_down_rank" };
		OdpsTable.changeClumnNames(outputTableNameTmp, oldColNames, newColNames);
		OdpsTable outtmpTable = new OdpsTable(outputTableNameTmp);
		String[] partitionKeys = null;
		String[] partitionValues = null;
		// Positions 5 and 10 of the merged table are idx_rank and idx_up_rank, declared Long for
		// the output descriptor.
		Class[] myTypes = outtmpTable.getTypes();
		myTypes[5] = Long.class;
		myTypes[10] = Long.class;
		// A spec such as "a=1/b=2" splits into keys [a, b] and values [1, 2]. Every part must
		// contain "=", or indexing [1] throws.
		if (outputTablePartitionListStr != null && !outputTablePartitionListStr.trim().equals("")) {
			String[] split = outputTablePartitionListStr.split("/");
			String[] targetPartitions = new String[] { outputTablePartitionListStr };
			partitionKeys = new String[split.length];
			partitionValues = new String[split.length];
			for (int i = 0; i < split.length; i++) {
				partitionKeys[i] = split[i].split("=")[0];
				partitionValues[i] = split[i].split("=")[1];
			}
			OdpsOutputData outdt = new OdpsOutputData(outputTableName, targetPartitions, outtmpTable.getColNames(),
					myTypes);
		} else {
			OdpsOutputData outdt = new OdpsOutputData(outputTableName, outtmpTable.getColNames(), myTypes);
		}
		// Builds INSERT INTO with a PARTITION clause of quoted values, e.g.
		// PARTITION(a='1',b='2'). It selects the twenty columns by name and casts idx_rank,
		// idx_up_rank and idx_down_rank to bigint.
		StringBuilder sbd = new StringBuilder();
		sbd.append("insert into table ").append(outputTableName);
		if (outputTablePartitionListStr != null && !outputTablePartitionListStr.trim().equals("")) {
			sbd.append(" PARTITION(");
			for (int i = 0; i < partitionValues.length - 1; i++) {
				sbd.append(partitionKeys[i]).append("='").append(partitionValues[i]).append("',");
			}
			sbd.append(partitionKeys[partitionValues.length - 1]).append("='")
					.append(partitionValues[partitionValues.length - 1]).append("'");

			sbd.append(")");
		}
		sbd.append(" select A.thedate,A.toprank_id,A.if_test,A.object_id,A.idx,"
				+ "cast(A.idx_rank as bigint),A.idx_last,A.idx_rank_last,A.idx_rank_chg,A.chg_idx,cast(A.idx_up_rank as bigint),"
				+ "cast(A.idx_down_rank as bigint),A.added_quantity1,A.added_quantity2,A.added_quantity3,A.partition_by1,A.partition_by2,"
				+ "A.partition_by3,A.partition_by4,A.partition_by5 from ").append(outputTableNameTmp).append(" A;");
		SQLExecutor.execSQL(sbd.toString());

		// Temporaries are dropped only after the insert succeeds.
		OdpsTable.dropTempTable(sortedTableName);
		OdpsTable.dropTempTable(rankTableName);
		OdpsTable.dropTempTable(outputTableNameTmp);
	}

	/**
	 * Same flow as sortrank4rankinglist, with a single rank column taken from position 7. The
	 * merged layout is input 0–4, rank 6, input 6–9, rank 7, then input 11–19. idx_down_rank is
	 * copied from input column 11 without a cast.
	 */
	public static void sortrank4rankinglist4twoCols(String inputTableName, int[] sortColIndex,
			String[] inputTablePartitionListStr, int[] idColIndex, int[] groupColIndex, int rankNum,
			RoundMode roundMode, Ties ties, String outputTableName, String outputTablePartitionListStr)
			throws Exception {
		String sortedTableName = XLibSession.getTempTableName();
		String rankTableName = XLibSession.getTempTableName();
		String outputTableNameTmp = XLibSession.getTempTableName();
		sort_rank(inputTableName, inputTablePartitionListStr, idColIndex, groupColIndex, sortColIndex, rankNum,
				roundMode, ties, sortedTableName, rankTableName, null);

		String[] mergeTables = null;
		ArrayList<int[]> selectCols = new ArrayList<int[]>();
		mergeTables = new String[5];
		mergeTables[0] = inputTableName;
		selectCols.add(new int[] { 0, 1, 2, 3, 4 });
		mergeTables[1] = sortedTableName;
		selectCols.add(new int[] { 6 });
		mergeTables[2] = inputTableName;
		selectCols.add(new int[] { 6, 7, 8, 9 });
		mergeTables[3] = sortedTableName;
		selectCols.add(new int[] { 7 });
		mergeTables[4] = inputTableName;
		selectCols.add(new int[] { 11, 12, 13, 14, 15, 16, 17, 18, 19 });

		DataTools.appendColumns(mergeTables, selectCols, null, false, outputTableNameTmp, null,
				outputTablePartitionListStr);

		// Only two rank columns are renamed here; idx_down_rank already comes from the input under
		// that name.
		String oldColNames[] = { "idx_neg_rk", "chg_idx_neg_rk" };
		String newColNames[] = { "idx_rank", "idx_up_rank" };
		OdpsTable.changeClumnNames(outputTableNameTmp, oldColNames, newColNames);
		OdpsTable outtmpTable = new OdpsTable(outputTableNameTmp);
		String[] partitionKeys = null;
		String[] partitionValues = null;
		Class[] myTypes = outtmpTable.getTypes();
		myTypes[5] = Long.class;
		myTypes[10] = Long.class;
		if (outputTablePartitionListStr != null && !outputTablePartitionListStr.trim().equals("")) {
			String[] split = outputTablePartitionListStr.split("/");
			String[] targetPartitions = new String[] { outputTablePartitionListStr };
			partitionKeys = new String[split.length];
			partitionValues = new String[split.length];
			for (int i = 0; i < split.length; i++) {
				partitionKeys[i] = split[i].split("=")[0];
				partitionValues[i] = split[i].split("=")[1];
			}
			OdpsOutputData outdt = new OdpsOutputData(outputTableName, targetPartitions, outtmpTable.getColNames(),
					myTypes);
		} else {
			OdpsOutputData outdt = new OdpsOutputData(outputTableName, outtmpTable.getColNames(), myTypes);
		}
		StringBuilder sbd = new StringBuilder();
		sbd.append("insert into table ").append(outputTableName);
		if (outputTablePartitionListStr != null && !outputTablePartitionListStr.trim().equals("")) {
			sbd.append(" PARTITION(");
			for (int i = 0; i < partitionValues.length - 1; i++) {
				sbd.append(partitionKeys[i]).append("='").append(partitionValues[i]).append("',");
			}
			sbd.append(partitionKeys[partitionValues.length - 1]).append("='")
					.append(partitionValues[partitionValues.length - 1]).append("'");

			sbd.append(")");
		}
		sbd.append(" select A.thedate,A.toprank_id,A.if_test,A.object_id,A.idx,"
				+ "cast(A.idx_rank as bigint),A.idx_last,A.idx_rank_last,A.idx_rank_chg,A.chg_idx,cast(A.idx_up_rank as bigint),"
				+ "A.idx_down_rank,A.added_quantity1,A.added_quantity2,A.added_quantity3,A.partition_by1,A.partition_by2,"
				+ "A.partition_by3,A.partition_by4,A.partition_by5 from ").append(outputTableNameTmp).append(" A;");
		SQLExecutor.execSQL(sbd.toString());

		OdpsTable.dropTempTable(sortedTableName);
		OdpsTable.dropTempTable(rankTableName);
		OdpsTable.dropTempTable(outputTableNameTmp);
	}

	/**
	 * Submits one SortRankRunner per entry of sortColIndexList to a two-thread pool. Entry i is
	 * paired with sortedTableNames[i] and rankTableNames[i], so the list must not be longer than
	 * the name arrays. The method waits on a latch sized to the job count, then checks each
	 * future. A FALSE result becomes an exception, and an exception thrown inside a runner
	 * surfaces from future.get() wrapped in ExecutionException.
	 */
	public static void parallelSortRankExecutor(String inputTableName, String[] inputTablePartitionListStr,
			int[] idColIndex, int[] groupColIndex, ArrayList<int[]> sortColIndexList, int rankNum, RoundMode roundMode,
			Ties ties, String[] sortedTableNames, String[] rankTableNames) throws Exception {
		if (sortedTableNames.length != rankTableNames.length) {
			throw new Exception("inputTable number and outputTable number should be euqal!");
		}
		// The latch is handed to every runner, and await below returns only once it has counted
		// down to zero.
		final CountDownLatch countDownLatch = new CountDownLatch(sortColIndexList.size());
		ExecutorService exec = Executors.newFixedThreadPool(2);
		List<Future<Boolean>> resultList = new ArrayList<Future<Boolean>>();
		for (int i = 0; i < sortColIndexList.size(); ++i) {
			Callable myRunner = new SortRankRunner(inputTableName, inputTablePartitionListStr, idColIndex,
					groupColIndex, sortColIndexList.get(i), rankNum, roundMode, ties, sortedTableNames[i],
					rankTableNames[i], countDownLatch);
			Future<Boolean> future = exec.submit(myRunner);
			resultList.add(future);
		}

		// wait for all sort rank runners
		countDownLatch.await();
		for (Future<Boolean> future : resultList) {
			if (future.get() == Boolean.FALSE) {
				throw new Exception("sortrank job fail!");
			}
		}
		exec.shutdown();
	}

	/**
	 * Builds one rule per sort column, "+" for ascending and "-" for descending. With no sort
	 * columns, the rule count equals the table's column count. Writes only the sorted table, with
	 * rankNum 100 and no groups.
	 */
	public static void sort(String inputTableName, int[] sortColIndex, boolean isAsc, String sortedTableName)
			throws Exception {
		String[] sortColRule = null;
		if (sortColIndex == null || sortColIndex.length == 0) {
			sortColRule = new String[new OdpsTable(inputTableName).getColNum()];
		} else
			sortColRule = new String[sortColIndex.length];
		for (int i = 0; i < sortColRule.length; ++i)
			sortColRule[i] = (isAsc ? "+" : "-");

		sort(inputTableName, null, null, new int[] {}, sortColIndex, sortColRule, null, 100, sortedTableName,
				null, null, null);
	}

	/**
	 * The caller supplies the per-column rules; there are no groups, rankNum is 100, and only the
	 * sorted table is written.
	 */
	public static void sort(String inputTableName, String sortedTableName, int[] sortColIndex, String[] sortColRule)
			throws Exception {
		sort(inputTableName, null, null, new int[] {}, sortColIndex, sortColRule, null, 100, sortedTableName,
				null, null, null);
	}

	/**
	 * At least one of the sorted, global-rank and group-rank tables must be named, and absent ones
	 * are sent as the placeholder. Columns are deduplicated, defaulted and checked so that sort
	 * and group columns are disjoint and both lie within the selected columns.
	 */
	public static void sort(String inputTableName, String[] selectedPartitions, int[] selectColIndex,
			int[] groupColIndex, int[] sortColIndex, String[] sortColRule, RoundMode cfr, int rankNum,
			String sortedTableName, String globalRankTableName, String groupRankTableName, JobEventListener jel)
			throws Exception {
		boolean hasSortedTable = false;
		boolean hasGlobalRankTable = false;
		boolean hasGroupRankTable = false;
		if (sortedTableName != null && !sortedTableName.isEmpty()) {
			hasSortedTable = true;
		}
		if (globalRankTableName != null && !globalRankTableName.isEmpty()) {
			hasGlobalRankTable = true;
		}
		if (groupRankTableName != null && !groupRankTableName.isEmpty()) {
			hasGroupRankTable = true;
		}
		if (!hasSortedTable && !hasGlobalRankTable && !hasGroupRankTable) {
			throw new Exception("there is no output table!");
		}

		//将所有输入去重
		selectColIndex = arrayUnique(selectColIndex);
		groupColIndex = arrayUnique(groupColIndex);
		sortColIndex = arrayUnique(sortColIndex);

		final OdpsTable inputTable = new OdpsTable(inputTableName);
		int colNum = inputTable.getColNum();
		String[] colNames = inputTable.getColNames();
		Class[] colTypes = inputTable.getTypes();

		// An empty selection means every column of the table.
		if (arrayIsEmpty(selectColIndex)) {
			selectColIndex = new int[colNum];
			for (int i = 0; i < colNum; ++i)
				selectColIndex[i] = i;
		}

		// The default sort columns are the indices 0 to selectColIndex.length - 1.
		if (arrayIsEmpty(sortColIndex)) {
			sortColIndex = new int[selectColIndex.length];
			for (int i = 0; i < sortColIndex.length; ++i) {
				sortColIndex[i] = i;
			}
		}

		// The default rules give one "+" per selected column. Only the first sortColIndex.length
		// entries are read when building the comparator rule.
		if (sortColRule == null || sortColRule.length == 0) {
			sortColRule = new String[selectColIndex.length];
			for (int i = 0; i < sortColRule.length; ++i) {
				sortColRule[i] = defaultGroupSortRule;
			}
		}

		if (arrayIsEmpty(groupColIndex)) {
			groupColIndex = new int[0];
		}

		for (int i = 0; i < selectColIndex.length; ++i) {
			if (selectColIndex[i] < 0 || selectColIndex[i] >= colNum) {
				throw new Exception("select col index error:" + selectColIndex[i]);
			}
		}

		for (int i = 0; i < groupColIndex.length; ++i) {
			if (groupColIndex[i] < 0 || groupColIndex[i] >= colNum) {
				throw new Exception("group col index error:" + groupColIndex[i]);
			}
		}

		for (int i = 0; i < sortColIndex.length; ++i) {
			if (sortColIndex[i] < 0 || sortColIndex[i] >= colNum) {
				throw new Exception("sort col index error:" + sortColIndex[i]);
			}
		}

		// A column may not be both grouped and sorted.
		for (int i = 0; i < groupColIndex.length; ++i) {
			for (int j = 0; j < sortColIndex.length; ++j) {
				if (sortColIndex[j] == groupColIndex[i]) {
					throw new Exception("group Col index equal sort col index!");
				}
			}
		}

		for (int i = 0; i < groupColIndex.length; ++i) {
			if (commonSearch(selectColIndex, groupColIndex[i]) < 0) {
				throw new Exception("selectColIndex must contain sortColIndex!");
			}
		}

		for (int i = 0; i < sortColIndex.length; ++i) {
			if (commonSearch(selectColIndex, sortColIndex[i]) < 0) {
				throw new Exception("selectColIndex must contain sortColIndex!");
			}
		}

		if (cfr == null) {
			cfr = defaultRoundMode;
		}
		// Accepts 1 to 100000 inclusive.
		if (rankNum <= 0 || rankNum > 100000) {
			throw new Exception("rankNum should be greater than 1 and less than 100000!");
		}

		final OdpsInputData inputTableJson = new OdpsInputData(inputTableName, selectedPartitions, selectColIndex);
		String inputTableJsonStr = inputTableJson.toJson();
		// Group rank layout: group columns, a double "percentile" column, the sort columns, then
		// the remaining selected columns. Its length is the selection count plus one, because the
		// three column sets split the selection.
		String[] subColNames = new String[selectColIndex.length + 1];
		Class[] subColTypes = new Class[selectColIndex.length + 1];
		if (!arrayIsEmpty(groupColIndex)) {
			for (int i = 0; i < groupColIndex.length; ++i) {
				int index = groupColIndex[i];
				subColNames[i] = colNames[index];
				subColTypes[i] = colTypes[index];
			}
		}
		subColNames[groupColIndex.length] = "percentile";
		subColTypes[groupColIndex.length] = Double.class;

		for (int i = 0; i < sortColIndex.length; ++i) {
			int index = sortColIndex[i];
			subColNames[groupColIndex.length + 1 + i] = colNames[index];
			subColTypes[groupColIndex.length + 1 + i] = colTypes[index];
		}

		// Other columns are the selected ones that are neither group nor sort, kept in selection
		// order. The array size relies on group and sort being distinct subsets of the selection,
		// as checked above.
		int[] otherColIndex = new int[selectColIndex.length - groupColIndex.length - sortColIndex.length];
		int index4Other = 0;
		for (int i = 0; i < selectColIndex.length; ++i) {
			boolean flag = false;
			for (int j = 0; j < groupColIndex.length; ++j) {
				if (selectColIndex[i] == groupColIndex[j]) {
					flag = true;
				}
			}
			for (int j = 0; j < sortColIndex.length; ++j) {
				if (selectColIndex[i] == sortColIndex[j]) {
					flag = true;
				}
			}
			if (!flag) {
				otherColIndex[index4Other++] = selectColIndex[i];
			}
		}
		for (int i = 0; i < otherColIndex.length; ++i) {
			int index = otherColIndex[i];
			subColNames[groupColIndex.length + sortColIndex.length + 1 + i] = colNames[index];
			subColTypes[groupColIndex.length + sortColIndex.length + 1 + i] = colTypes[index];
		}

		String sortedTableJsonStr = null;
		if (hasSortedTable) {
			String[] tmpColNames = new String[selectColIndex.length];
			Class[] tmpColTypes = new Class[selectColIndex.length];
			for (int i = 0; i < selectColIndex.length; ++i) {
				int index = selectColIndex[i];
				tmpColNames[i] = colNames[index];
				tmpColTypes[i] = colTypes[index];
			}

			final OdpsOutputData sortedTableJson = new OdpsOutputData(sortedTableName, tmpColNames, tmpColTypes);
			sortedTableJsonStr = sortedTableJson.toJson();
		} else {
			sortedTableJsonStr = defaultEmpty;
		}

		String globalRankTableJsonStr = null;
		if (hasGlobalRankTable) {
			// The global rank table has a leading double percentile column followed by every input
			// column, not just the selected ones.
			String[] rankTableColNames = new String[colNames.length + 1];
			Class[] rankTableColTypes = new Class[colTypes.length + 1];
			rankTableColNames[0] = "percentile";
			rankTableColTypes[0] = Double.class;
			System.arraycopy(colNames, 0, rankTableColNames, 1, colNames.length);
			System.arraycopy(colTypes, 0, rankTableColTypes, 1, colTypes.length);
			OdpsOutputData globalRankTableJson = new OdpsOutputData(globalRankTableName, rankTableColNames,
					rankTableColTypes);
			globalRankTableJsonStr = globalRankTableJson.toJson();
		} else {
			globalRankTableJsonStr = defaultEmpty;
		}

		String groupRankTableJsonStr = null;
		if (hasGroupRankTable) {
			final OdpsOutputData groupRankTableJson = new OdpsOutputData(groupRankTableName, subColNames, subColTypes);
			groupRankTableJsonStr = groupRankTableJson.toJson();
		} else {
			groupRankTableJsonStr = defaultEmpty;
		}

		// Example: group [2] and sort [0,1] with rules [+, -] give "2,+,0,+,1,-" once the trailing
		// comma is removed.
		StringBuilder comparatorRuleStr = new StringBuilder();
		for (int i = 0; i < groupColIndex.length; ++i) {
			comparatorRuleStr.append(groupColIndex[i]);
			comparatorRuleStr.append(",");
			comparatorRuleStr.append(defaultGroupSortRule);
			comparatorRuleStr.append(",");
		}
		for (int i = 0; i < sortColIndex.length; ++i) {
			comparatorRuleStr.append(sortColIndex[i]);
			comparatorRuleStr.append(",");
			comparatorRuleStr.append(sortColRule[i]);
			comparatorRuleStr.append(",");
		}
		String rule = comparatorRuleStr.toString();
		rule = rule.substring(0, rule.length() - 1);

		// Group indices are joined by commas, e.g. "2,5", and the placeholder stands in when there
		// are none.
		StringBuilder groupColIndexSbd = new StringBuilder();
		for (int i = 0; i < groupColIndex.length; ++i) {
			groupColIndexSbd.append(groupColIndex[i]);
			groupColIndexSbd.append(",");
		}
		String groupColIndexStr = groupColIndexSbd.toString();
		if (groupColIndexStr.isEmpty()) {
			groupColIndexStr = defaultEmpty;
		} else
			groupColIndexStr = groupColIndexStr.substring(0, groupColIndexStr.length() - 1);

		StringBuilder sortColIndexSbd = new StringBuilder();
		for (int i = 0; i < sortColIndex.length; ++i) {
			sortColIndexSbd.append(sortColIndex[i]);
			sortColIndexSbd.append(",");
		}
		String sortColIndexStr = sortColIndexSbd.toString();
		sortColIndexStr = sortColIndexStr.substring(0, sortColIndexStr.length() - 1);

		StringBuilder otherColIndexSbd = new StringBuilder();
		for (int i = 0; i < otherColIndex.length; ++i) {
			otherColIndexSbd.append(otherColIndex[i]);
			otherColIndexSbd.append(",");
		}
		String otherColIndexStr = otherColIndexSbd.toString();
		if (otherColIndexStr.isEmpty()) {
			otherColIndexStr = defaultEmpty;
		} else
			otherColIndexStr = otherColIndexStr.substring(0, otherColIndexStr.length() - 1);

		// Type tags of the group rank layout come from classToString4Type; an unsupported column
		// type throws there.
		StringBuilder subColTypesSbd = new StringBuilder();
		for (int i = 0; i < subColTypes.length; ++i) {
			subColTypesSbd.append(classToString4Type(subColTypes[i]));
			subColTypesSbd.append(",");
		}
		String subColTypesStr = subColTypesSbd.toString();
		subColTypesStr = subColTypesStr.substring(0, subColTypesStr.length() - 1);

		//每个MPI实例处理10000000个数据单元
		int instance = (int) (inputTableJson.getColSize() * inputTableJson.getRowSize() / 10000000L + 1L);

		if (instance > 2000) {
			throw new Exception("input table is too large!");
		}

		// Eleven space-separated fields in fixed order, ending with a trailing space. Each of the
		// three output slots holds either JSON or the placeholder.
		StringBuilder parameters = new StringBuilder();
		parameters.append(inputTableJsonStr);
		parameters.append(" ");
		parameters.append(sortedTableJsonStr);
		parameters.append(" ");
		parameters.append(globalRankTableJsonStr);
		parameters.append(" ");
		parameters.append(groupRankTableJsonStr);
		parameters.append(" ");
		parameters.append(rule);
		parameters.append(" ");
		parameters.append(subColTypesStr);
		parameters.append(" ");
		parameters.append(groupColIndexStr);
		parameters.append(" ");
		parameters.append(sortColIndexStr);
		parameters.append(" ");
		parameters.append(otherColIndexStr);
		parameters.append(" ");
		parameters.append(rankNum);
		parameters.append(" ");
		parameters.append(cfr);
		parameters.append(" ");

		String[] calcResult = new String[1];
		if (jel != null) {
			jel.setInstanceNum(instance + 1);
		}
		final Instance.TaskStatus result = MPIExecutor.syncExec(method4sort, parameters.toString(), 100, 4000,
				instance, "package://odps_xlib_mpi_matrix/mpisortrankgroupexe", calcResult, jel, null);

		if (result.getStatus() == Instance.TaskStatus.Status.SUCCESS) {
		} else {
			throw new Exception("job fail:" + calcResult[0]);
		}
	}

	/**
	 * Linear scan that returns the index of the first match, or -1 when the value is absent.
	 */
	private static int commonSearch(int[] array, int value) {
		for (int i = 0; i < array.length; ++i) {
			if (value == array[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tiered instance count from the record count n. Up to 10,000,000 gives 2; up to 100,000,000
	 * gives max(4, n/10,000,000); up to 1,000,000,000 gives max(10, n/20,000,000); up to
	 * 10,000,000,000 gives max(50, n/100,000,000); beyond that it is n/50,000,000. Example:
	 * 300,000,000 gives 15, and 10^11 gives 2000.
	 */
	private static int getInstanceCount4Sort(long dataSize) {
		final int NUMBER_PER_NODE_TEST = 50000000;
		int mpiJobManagedInstNum;
		if (dataSize <= 10000000) {
			mpiJobManagedInstNum = 2;
		} else if (dataSize <= 100000000 && dataSize > 10000000) {
			mpiJobManagedInstNum = (int) Math.max(4, dataSize / 10000000);
		} else if (dataSize <= 1000000000 && dataSize > 100000000) {
			mpiJobManagedInstNum = (int) Math.max(10, dataSize / 20000000);
		} else if (dataSize <= 10000000000L && dataSize > 1000000000) {
			mpiJobManagedInstNum = (int) Math.max(50, dataSize / 100000000);
		} else {
			mpiJobManagedInstNum = (int) (dataSize / (NUMBER_PER_NODE_TEST));
		}
		return mpiJobManagedInstNum;
	}

	/**
	 * Treats null the same as an empty array.
	 */
	private static boolean arrayIsEmpty(int[] a) {
		return (a == null || a.length == 0);
	}

	/**
	 * Order-preserving deduplication in which null stays null. Example: [3,1,3,2] becomes [3,1,2].
	 * Each contains call scans the list, so the cost grows quadratically with the length.
	 */
	private static int[] arrayUnique(int[] a) {
		if (a == null)
			return null;

		List<Integer> list = new LinkedList<Integer>();
		for (int i = 0; i < a.length; i++) {
			if (!list.contains(a[i])) {
				list.add(a[i]);
			}
		}

		int[] intArray = new int[list.size()];
		for (int i = 0; i < list.size(); ++i) {
			intArray[i] = list.get(i);
		}
		return intArray;
	}

	/**
	 * Both arrays must be non-null; sort_rank replaces null lists with empty ones before calling
	 * this.
	 */
	static int[] concat(int[] a, int[] b) {
		int[] c = new int[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Maps a column class to the type tag used in the group rank parameter. Boxed and primitive
	 * double, int, long and boolean are accepted, with boolean mapped to "short", and Date and
	 * String have their own tags. Any other class throws RuntimeException.
	 */
	private static String classToString4Type(Class type) {
		if (type == Double.class || type == double.class) {
			return "double";
		} else if (type == Integer.class || type == int.class) {
			return "int";
		} else if (type == Long.class || type == long.class) {
			return "long";
		} else if (type == Date.class) {
			return "datetime";
		} else if (type == Boolean.class || type == boolean.class) {
			return "short";
		} else if (type == String.class)
			return "string";
		throw new RuntimeException("Not support type: " + type.toString());
	}
}
