/*
 * Combines in-memory MTables column by column. It builds a merged schema in which a column that
 * recurs with the same name and the same class is kept once, and for each input table it records
 * where each of that table's columns lands (the insertState lists). oneToOneMerge reads the inputs
 * side by side, puts row k of every table into one output row, and fills in values a table lacks.
 * innerJoin sorts both tables on the join columns, then walks them together: it groups left rows
 * with equal keys and writes one output row for each matching left/right pair. All output goes
 * through an MTableOutputStream, whose column count must match the merged schema.
 */
package com.aliyun.odps.xlib.common.table;

import com.aliyun.odps.xlib.common.io.MTableInputStream;
import com.aliyun.odps.xlib.common.io.MTableOutputStream;
import com.aliyun.odps.xlib.statistics.OrderStat;
import com.aliyun.odps.xlib.statistics.XComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MTableUtil {
	/**
	 * 根据外界输入的字符编码，对xt 内string类型进行解码。
	 * 
	 * @param xt
	 * @param oldCharset
	 * @return
	 * @throws Exception
	 */
	public static MTable changeCharset(MTable xt, String oldCharset) throws Exception{
		return MTable.changeCharset(xt, oldCharset);
	}

	/**
	 * 返回默认输出数据类型：
	 * String：“”
	 * 整型：0
	 * 浮点型：0
	 * 
	 * @param newTypes
	 * @return
	 * @throws Exception
	 */
	public static Object[] generateDefaultFillElement(Class[] newTypes) throws Exception {
		// A null array is rejected; an empty array yields an empty result.
		if (newTypes == null)
			throw new Exception("generateDefaultFillElement parameter error");
		Object[] fillElements = new Object[newTypes.length];
		// Each slot gets a zero or empty value whose class is exactly the requested one, which
		// oneToOneMerge needs because it compares fill classes with ==; e.g. {String.class,
		// Long.class} gives {"", 0L}.
		for (int i = 0; i < newTypes.length; i++) {
			if (newTypes[i] == String.class) {
				fillElements[i] = new String("");
			} else if (newTypes[i] == Byte.class) {
				fillElements[i] = new Byte((byte) 0);
			} else if (newTypes[i] == Short.class) {
				fillElements[i] = new Short((short) 0);
			} else if (newTypes[i] == Integer.class) {
				fillElements[i] = new Integer(0);
			} else if (newTypes[i] == Long.class) {
				fillElements[i] = new Long(0);
			} else if (newTypes[i] == Float.class) {
				fillElements[i] = new Float(0);
			} else if (newTypes[i] == Double.class) {
				fillElements[i] = new Double(0);
			} else {
				// Any other class, including primitive classes such as int.class, is rejected, and
				// no partial result is returned.
				throw new Exception("unsupport data type");
			}
		}
		return fillElements;
	}

	/**
	 * Adapts the array-based generateNewNamesAndTypes to caller-supplied lists, using one-element
	 * arrays as out parameters; the returned list has one column map per input table.
	 */
	public static ArrayList<int[]> generateNewNamesAndTypesByList(MTable[] targetTable, ArrayList<String> newColNames, ArrayList<Class> newTypes)
			throws Exception {
		ArrayList<int[]> insertState = new ArrayList<int[]>();
		String[][] passValueNewColNames = new String[1][];
		Class[][] passValueNewTypes = new Class[1][];
		insertState = generateNewNamesAndTypes(targetTable, passValueNewColNames, passValueNewTypes);
		// Clearing first means whatever the caller's lists held is discarded rather than appended
		// to.
		newColNames.clear();
		newTypes.clear();
		newColNames.addAll(Arrays.asList(passValueNewColNames[0]));
		newTypes.addAll(Arrays.asList(passValueNewTypes[0]));
		return insertState;
	}

	/**
	 * 用于生成并行合的总的目标col的字段名集合以及类型集合
	 * 
	 * @param targetTable
	 *            目标表数组
	 * @param newColNames
	 *            生成的新colName
	 * @param newTypes
	 *            生成的新的类型
	 * @return 每个目标表各列写入新表内的下标
	 * @throws Exception
	 */
	public static ArrayList<int[]> generateNewNamesAndTypes(MTable[] targetTable, String[][] newColNames, Class[][] newTypes) throws Exception {
		// The private step receives copies of each table's name and type arrays, not the arrays
		// the tables return.
		ArrayList<int[]> insertState = new ArrayList<int[]>();
		for (int i = 0; i < targetTable.length; i++) {
			insertState.add(null);
		}
		ArrayList<String[]> colNames = new ArrayList<String[]>();
		ArrayList<Class[]> types = new ArrayList<Class[]>();
		// 复制数据
		for (int i = 0; i < targetTable.length; i++) {
			colNames.add(targetTable[i].getColNames().clone());
			types.add(targetTable[i].getColTypes().clone());
		}
		// 初始化
		insertState = new ArrayList<int[]>();
		for (int i = 0; i < targetTable.length; i++) {
			insertState.add(null);
		}
		generateNewNamesAndTypes(colNames, types, insertState, newColNames, newTypes);
		return insertState;
	}

	/**
	 * Builds the merged schema in table order: every column goes through insertType, which either
	 * appends it or reports the index of an identical name-and-class column already present.
	 * Example: A(id:Long, x:Double) and B(id:Long, y:String) give [id, x, y] with maps A=[0,1] and
	 * B=[0,2]; if B's id were a String it would be appended as a second id column.
	 */
	private static void generateNewNamesAndTypes(ArrayList<String[]> colNames, ArrayList<Class[]> types, ArrayList<int[]> insertState,
			String[][] newColNames, Class[][] newTypes) throws Exception {
		if (null == colNames || null == types || null == insertState)
			throw new Exception("the target tables have wrong colnames or types!");
		if (null == newColNames || null == newTypes)
			throw new Exception("generateNewNamesAndTypes has wrong paramete!");
		if (colNames.size() != types.size() || colNames.size() != insertState.size())
			throw new Exception("the colNames and the types of the target tables have different length!");
		ArrayList<String> newColNamesList = new ArrayList<String>();
		ArrayList<Class> newTypesList = new ArrayList<Class>();
		for (int i = 0; i < colNames.size(); i++) {
			String[] firstDatasetColNames = colNames.get(i);
			Class[] firstDatasetTypes = types.get(i);
			// A table whose names or types are null or differ in length is skipped: its slot in
			// insertState stays null and it adds no columns.
			if (firstDatasetColNames == null || firstDatasetTypes == null || firstDatasetColNames.length != firstDatasetTypes.length)
				continue;
			int[] firstState = new int[firstDatasetColNames.length];
			insertState.set(i, firstState);
			for (int j = 0; j < firstDatasetColNames.length; j++) {
				try {
					// Duplicates inside one table are merged the same way as duplicates across
					// tables.
					firstState[j] = insertType(newColNamesList, newTypesList, firstDatasetColNames[j], firstDatasetTypes[j]);
				} catch (colConflict ccf) {
					firstState[j] = ccf.index;
				}
			}
		}
		// Results reach the caller through the first element of each one-element array.
		newColNames[0] = newColNamesList.toArray(new String[newColNamesList.size()]);
		newTypes[0] = newTypesList.toArray(new Class[newTypesList.size()]);
	}

	/**
	 * insertType 用来插入一个单列的colName与类型组合，如果存在冲突，则抛出冲突异常。否则进行添加，并返回其
	 * 所在下标。
	 * 
	 * @param newColNamesList
	 * @param newTypesList
	 * @param colName
	 * @param type
	 * @return
	 * @throws colConflict
	 */
	private static int insertType(ArrayList<String> newColNamesList, ArrayList<Class> newTypesList, String colName, Class type)
			throws colConflict {
		// Linear scan: a conflict needs both an equal name and the identical Class object; the
		// same name with another class does not conflict and is appended as a separate column.
		for (int i = 0; i < newColNamesList.size(); i++) {
			if (colName.equals(newColNamesList.get(i)) && type == newTypesList.get(i)) {
				throw new colConflict("col conflict", i);
			}
		}
		newColNamesList.add(colName);
		newTypesList.add(type);
		// The names and types lists always grow together, so the new column's index is the last
		// position of either.
		return newColNamesList.size() - 1;
	}

	/**
	 * Thrown by insertType to report a matching column that already exists; index is that column's
	 * position in the merged lists.
	 */
	public static class colConflict extends Exception {
		public int index;

		colConflict(String message, int idx) {
			super(message);
			this.index = idx;
		}
	}

	/**
	 * 一对一合并表，去除重复项。
	 * 
	 * @param targetTable
	 * @return
	 * @throws Exception
	 */
	public static MTable oneToOneMerge(MTable[] targetTable) throws Exception {
		// The new table's schema comes from the merged names and types, and the default fills
		// (empty string or zero) pad the rows of tables that have run out.
		ArrayList<String> newColNames = new ArrayList<String>();
		ArrayList<Class> newTypes = new ArrayList<Class>();
		generateNewNamesAndTypesByList(targetTable, newColNames, newTypes);
		// 初始化单独表
		MTable newTable = MTable.creatMTable(newColNames.toArray(new String[newColNames.size()]), newTypes.toArray(new Class[newTypes.size()]));
		// 由newtable生成一个输出流
		MTableOutputStream newTableOutputStream = new MTableOutputStream(newTable);

		// 对新表进行填充
		oneToOneMerge(targetTable, newTableOutputStream,
				generateDefaultFillElement(newTypes.toArray(new Class[newTypes.size()])));

		return newTable;
	}

	/**
	 * 一对一合并表，将输出结果放入输出流。去除重复项。
	 * 
	 * @param targetTable
	 * @param newTableOutputStream
	 * @throws Exception
	 */
	public static void oneToOneMerge(MTable[] targetTable, MTableOutputStream newTableOutputStream) throws Exception {
		// The given stream must already have the merged schema's width; the main overload checks
		// its column count but not its names.
		ArrayList<String> newColNames = new ArrayList<String>();
		ArrayList<Class> newTypes = new ArrayList<Class>();
		generateNewNamesAndTypesByList(targetTable, newColNames, newTypes);

		oneToOneMerge(targetTable, newTableOutputStream,
				generateDefaultFillElement(newTypes.toArray(new Class[newTypes.size()])));
	}

	/**
	 * 一对一合并表，去除重复项。同时制定了填补值
	 * 
	 * @param targetTable
	 * @param fillElements
	 * @return
	 * @throws Exception
	 */
	public static MTable oneToOneMerge(MTable[] targetTable, Object[] fillElements) throws Exception {
		// Caller-supplied fills must match the merged columns in count and in exact class, or the
		// main overload throws before writing any row.
		ArrayList<String> newColNames = new ArrayList<String>();
		ArrayList<Class> newTypes = new ArrayList<Class>();
		generateNewNamesAndTypesByList(targetTable, newColNames, newTypes);
		// 初始化单独表
		MTable newTable = MTable.creatMTable(newColNames.toArray(new String[newColNames.size()]), newTypes.toArray(new Class[newTypes.size()]));
		// 由newtable生成一个输出流
		MTableOutputStream newTableOutputStream = new MTableOutputStream(newTable);
		// 对新表进行填充
		oneToOneMerge(targetTable, newTableOutputStream, fillElements);
		return newTable;
	}

	/**
	 * 一对一合并表，将参数表合并到一起，没有的位置添加填充值。
	 * <p>
	 * 填充值的类型应与新表对应列的类型一致。
	 * 
	 * @param targetTable
	 * @param newTableOutputStream
	 * @param fillElements
	 * @throws Exception
	 */
	public static void oneToOneMerge(MTable[] targetTable, MTableOutputStream newTableOutputStream, Object[] fillElements)
			throws Exception {
		if (targetTable == null || newTableOutputStream == null || fillElements == null) {
			throw new Exception("OneToOneMerge parameters error!");
		}
		ArrayList<String> newColNames = new ArrayList<String>();
		ArrayList<Class> newTypes = new ArrayList<Class>();
		ArrayList<int[]> insertState = new ArrayList<int[]>();
		// 生成新的colName组合 与 insertstate指示
		insertState = generateNewNamesAndTypesByList(targetTable, newColNames, newTypes);
		if (newTableOutputStream.getRecordTemplate().size() != newColNames.size())
			throw new Exception("the length of the outputStream is inconsistent");
		// 记录每个表本轮是否读到新行
		ArrayList<Boolean> state = new ArrayList<Boolean>();
		// state holds each input's most recent read result.
		for (int i = 0; i < targetTable.length; i++) {
			state.add(new Boolean(true));
		}
		ArrayList<MTableInputStream> xtis = new ArrayList<MTableInputStream>();
		for (int i = 0; i < targetTable.length; i++) {
			xtis.add(new MTableInputStream(targetTable[i]));
		}
		// 判断是否合并完毕
		int statecount = 0;
		// Each pass builds one output row from the next row of every input, and the loop ends on
		// the first pass in which no input yields a row, so the output has as many rows as the
		// longest input. Example: A with 3 rows and B with 1 row give 3 rows, and the last two
		// hold B's fill values.
		while (true) {
			statecount = 0;
			int colCursor = 0;
			// 添加新的行，开始融合表
			ArrayList newRowData = newTableOutputStream.getRecordTemplate();
			if (newRowData.size() != fillElements.length) {
				throw new Exception("fillElemnts length is error!");
			}
			// Every column is reset to its fill value before reading, so a table that has run out
			// contributes fills rather than its previous row; an Integer fill for a Long column
			// throws.
			for (int i = 0; i < newRowData.size(); i++) {
				if (fillElements[i].getClass() != newTypes.get(i)) {
					throw new Exception("fillElemnts type is error!");
				}
				newRowData.set(i, fillElements[i]);
			}
			for (int i = 0; i < xtis.size(); i++) {
				ArrayList rowdata = xtis.get(i).getRecordTemplate();
				// read fills rowdata in place and returns false once the table has no more rows.
				state.set(i, xtis.get(i).read(rowdata));
				if (state.get(i).booleanValue()) {
					for (int j = 0; j < rowdata.size(); j++) {
						// Where tables share a merged column, the table later in the array
						// overwrites the earlier one's value for that row.
						newRowData.set(insertState.get(i)[j], rowdata.get(j));
					}
				} else {
					statecount++;
				}
				colCursor += rowdata.size();
			}
			// The break comes before write, so the pass that finds every input exhausted emits no
			// row.
			if (statecount == xtis.size())
				break;
			newTableOutputStream.write(newRowData);
		}
	}

	/**
	 * Concatenates every table's names and types in order with no deduplication, appending to
	 * whatever the lists already hold; no column map is produced.
	 */
	public static void generateSequenceNamesAndTypes(MTable[] targetTable, ArrayList<String> newColNames, ArrayList<Class> newTypes)
			throws Exception {
		if (targetTable == null || newColNames == null || newTypes == null)
			throw new Exception("generateSequenceNamesAndTypes parameters error");
		for (int i = 0; i < targetTable.length; i++) {
			newColNames.addAll(Arrays.asList(targetTable[i].getColNames()));
			newTypes.addAll(Arrays.asList(targetTable[i].getColTypes()));
		}
	}

	/**
	 * One join condition: a left-table column, a right-table column and the comparison to apply
	 * between them.
	 */
	public static class ComparecolName {
		/**
		 * 左表比较列名
		 */
		public String leftColName;
		/**
		 * 右表比较列名
		 */
		public String rightColName;
		/**
		 * 比较符号
		 */
		public CompareTypes comparetypes;

		public ComparecolName(String leftColName, String rightColName, CompareTypes comparetypes) {
			this.leftColName = leftColName;
			this.rightColName = rightColName;
			this.comparetypes = comparetypes;
		}
	}

	/**
	 * A join condition together with the operator that folds it into the result of the conditions
	 * before it; innerJoin ignores the operator of the first element.
	 */
	public static class GroupComparecol {
		/*
		 * 组合比较类型
		 */
		public ComparecolName comparecolname;
		/*
		 * 逻辑运算符号
		 */
		public LogicalOperators logicaloperators;

		public GroupComparecol(ComparecolName comparecolname, LogicalOperators logicaloperators) {
			this.comparecolname = comparecolname;
			this.logicaloperators = logicaloperators;
		}

		/**
		 * Defaults the operator to AND.
		 */
		public GroupComparecol(ComparecolName comparecolname) {
			this.comparecolname = comparecolname;
			this.logicaloperators = LogicalOperators.AND;
		}
	}

	/**
	 * 内连接两个表，结果写入输出流。只处理全部为等值比较的情况。
	 */
	public static void innerJoin(MTable leftMTable, MTable rightMTable, MTableOutputStream xos, GroupComparecol[] groupcomparecols)
			throws Exception {
		if (leftMTable == null || rightMTable == null || groupcomparecols == null || xos == null)
			throw new Exception("innerJoin parameter error!");
		if (groupcomparecols.length == 0) {
			throw new Exception("compare parameter is null");
		}
		ArrayList<String> newColNames = new ArrayList<String>();
		ArrayList<Class> newTypes = new ArrayList<Class>();
		String[] leftColNames = leftMTable.getColNames();
		String[] rightColNames = rightMTable.getColNames();
		Class[] leftTypes = leftMTable.getColTypes();
		Class[] rightTypes = rightMTable.getColTypes();
		ArrayList<int[]> insertState = new ArrayList<int[]>();
		MTable[] groupMTable = { leftMTable, rightMTable };
		ArrayList<String> leftCompareNames = new ArrayList<String>();
		ArrayList<String> rightCompareNames = new ArrayList<String>();
		ArrayList<String> reduplicateElement = new ArrayList<String>();
		int countEqualElements = 0;
		// For each condition, an equality between same-named columns marks that name as shareable
		// in the output schema, and equality conditions are counted. Each side's column names are
		// also gathered as sort keys, without repeats and in first-seen order.
		for (int i = 0; i < groupcomparecols.length; i++) {
			if (groupcomparecols[i].comparecolname.comparetypes == CompareTypes.equal && groupcomparecols[i].comparecolname.leftColName
					.equals(groupcomparecols[i].comparecolname.rightColName))
				reduplicateElement.add(groupcomparecols[i].comparecolname.leftColName);
			if (groupcomparecols[i].comparecolname.comparetypes == CompareTypes.equal) {
				countEqualElements++;
			}
			int j = 0;
			for (j = 0; j < leftCompareNames.size(); j++) {
				if (groupcomparecols[i].comparecolname.leftColName.equals(leftCompareNames.get(j))) {
					break;
				}
			}
			if (j == leftCompareNames.size()) {
				leftCompareNames.add(groupcomparecols[i].comparecolname.leftColName);
			}
			for (j = 0; j < rightCompareNames.size(); j++) {
				if (groupcomparecols[i].comparecolname.rightColName.equals(rightCompareNames.get(j))) {
					break;
				}
			}
			if (j == rightCompareNames.size()) {
				rightCompareNames.add(groupcomparecols[i].comparecolname.rightColName);
			}
		}
		// Throws if the two tables share a name-and-class column that is not shareable; a shared
		// column maps both sides to one output position.
		insertState = generateNewNamesAndTypesByListNoConflict(groupMTable,
				reduplicateElement.toArray(new String[reduplicateElement.size()]), newColNames, newTypes);
		MTable leftSortTable = null;
		MTable rightSortTable = null;
		String[] leftOrders = new String[groupcomparecols.length];
		String[] rightOrders = new String[groupcomparecols.length];
		for (int j = 0; j < groupcomparecols.length; j++) {
			leftOrders[j] = "asc";
			rightOrders[j] = "asc";
		}
		// Both tables are sorted ascending on their key columns so that the merge below can walk
		// them in step.
		leftSortTable = OrderStat.sort(leftMTable, leftCompareNames.toArray(new String[leftCompareNames.size()]), leftOrders);
		rightSortTable = OrderStat.sort(rightMTable, rightCompareNames.toArray(new String[rightCompareNames.size()]), rightOrders);
		MTableInputStream leftXis = new MTableInputStream(leftSortTable);
		MTableInputStream rightXis = new MTableInputStream(rightSortTable);
		// The merge runs only when every condition is an equality; otherwise the method returns
		// having written nothing.
		if (countEqualElements == groupcomparecols.length) {
			ArrayList<Object> leftElement = leftXis.getRecordTemplate();
			ArrayList<Object> nextLeftElement = leftXis.getRecordTemplate();
			ArrayList<Object> rightElement = rightXis.getRecordTemplate();
			ArrayList<Object> resultElement = xos.getRecordTemplate();
			ArrayList<ArrayList<Object>> leftElementBuffer = new ArrayList<ArrayList<Object>>();
			int[] leftindex = new int[groupcomparecols.length];
			int[] rightindex = new int[groupcomparecols.length];
			int[] order = new int[groupcomparecols.length];
			boolean hasnext = false;
			for (int i = 0; i < groupcomparecols.length; i++) {
				// Column positions are looked up by name; a missing name throws, while differing
				// key classes end the join with no output.
				leftindex[i] = OrderStat.findIndexFromName(leftMTable, groupcomparecols[i].comparecolname.leftColName);
				rightindex[i] = OrderStat.findIndexFromName(rightMTable, groupcomparecols[i].comparecolname.rightColName);
				if (leftindex[i] == -1 || rightindex[i] == -1)
					throw new Exception("cannot find comparative word!");
				if (leftTypes[leftindex[i]] != rightTypes[rightindex[i]])
					return;
				order[i] = 1;
			}
			// If either table is empty there can be no match, so nothing is written.
			if (!rightXis.read(rightElement))
				return;
			if (!leftXis.read(leftElement))
				return;
			leftElementBuffer.clear();
			// Rows are copied before buffering because read refills the same list object each
			// time; without copies, every buffered row would show the last row read.
			leftElementBuffer.add(cloneArrayList(leftElement));
			// Worked case with one key: left keys [1,1,2], right keys [1,3]. Group {1,1} matches
			// right 1 and writes two rows. Right 3 sorts above 1, so that group ends; against 3,
			// group {2} also ends. The left side then has no rows, and the join returns with two
			// rows written.
			while (true) {
				// 把键值相同的左表行收集到缓冲区
				if (leftXis.read(nextLeftElement)) {
					hasnext = true;
					while (true) {
						Comparator comparator = XComparator.Record_Comparator(leftindex, leftTypes, order);
						if (comparator.compare(leftElement, nextLeftElement) == 0) {
							leftElementBuffer.add(cloneArrayList(nextLeftElement));
						} else {
							break;
						}
						if (!leftXis.read(nextLeftElement)) {
							hasnext = false;
							break;
						}
						hasnext = true;
					}
				} else {
					hasnext = false;
				}
				while (true) {
					boolean compareresult = true;
					for (int i = 0; i < groupcomparecols.length; i++) {
						Comparator comparator = XComparator.Object_Comparator(leftTypes[leftindex[i]]);
						boolean tempcompareresult = true;
						// An AND or OR operator folds into the running result in array order,
						// starting from the result of the first condition.
						if (comparator.compare(leftElement.get(leftindex[i]), rightElement.get(rightindex[i])) == 0) {

							tempcompareresult = true;
						} else {
							tempcompareresult = false;
						}
						if (i == 0) {
							compareresult = tempcompareresult;
						} else if (groupcomparecols[i].logicaloperators == LogicalOperators.AND) {
							compareresult = (compareresult && tempcompareresult);
						} else {
							compareresult = (compareresult || tempcompareresult);
						}
					}
					// Each buffered left row is paired with the current right row; a shared key
					// column receives the right row's value last.
					if (compareresult) {
						for (int z = 0; z < leftElementBuffer.size(); z++) {
							ArrayList<Object> tempElement = leftElementBuffer.get(z);
							for (int j = 0; j < tempElement.size(); j++) {
								resultElement.set(insertState.get(0)[j], tempElement.get(j));
							}
							for (int j = 0; j < rightElement.size(); j++) {
								resultElement.set(insertState.get(1)[j], rightElement.get(j));
							}
							xos.write(resultElement);
						}
					} else {
						// A right row whose key sorts below the left key matches no later left
						// row either, so it is read past; one above it ends this left group.
						int keyorder = 0;
						for (int i = 0; i < groupcomparecols.length && keyorder == 0; i++)
							keyorder = XComparator.Object_Comparator(leftTypes[leftindex[i]]).compare(leftElement.get(leftindex[i]), rightElement.get(rightindex[i]));
						if (keyorder <= 0)
							break;
					}
					// After a match, or when the right key sorted lower, the next right row is
					// tried against the same left group; running out of right rows ends the join.
					if (!rightXis.read(rightElement))
						return;
				}
				// The read-ahead row becomes the new group's first row, copied so that later reads
				// into nextLeftElement do not change it.
				if (hasnext) {
					leftElement = cloneArrayList(nextLeftElement);
					leftElementBuffer.clear();
					leftElementBuffer.add(cloneArrayList(nextLeftElement));
				} else {
					// Reached when the read-ahead found no further left row; one more read is
					// tried, and the join ends if it yields nothing.
					if (!leftXis.read(leftElement))
						return;
					leftElementBuffer.clear();
					leftElementBuffer.add(cloneArrayList(leftElement));
				}
			}
		}
	}

	/**
	 * Builds the output schema from the same shareable names as the streaming overload, then
	 * delegates; the streaming overload derives the same column map from the same inputs, so both
	 * agree on layout, with left columns first and then the unshared right columns.
	 */
	public static MTable innerJoin(MTable leftMTable, MTable rightMTable, GroupComparecol[] groupcomparecols) throws Exception {
		if (leftMTable == null || rightMTable == null || groupcomparecols == null)
			throw new Exception("innerJoin parameter error!");
		if (groupcomparecols.length == 0) {
			throw new Exception("compare parameter is null");
		}
		ArrayList<String> newColNames = new ArrayList<String>();
		ArrayList<Class> newTypes = new ArrayList<Class>();
		MTable[] groupMTable = { leftMTable, rightMTable };
		ArrayList<String> reduplicateElement = new ArrayList<String>();
		for (int i = 0; i < groupcomparecols.length; i++) {
			if (groupcomparecols[i].comparecolname.comparetypes == CompareTypes.equal && groupcomparecols[i].comparecolname.leftColName
					.equals(groupcomparecols[i].comparecolname.rightColName))
				reduplicateElement.add(groupcomparecols[i].comparecolname.leftColName);
		}
		generateNewNamesAndTypesByListNoConflict(groupMTable,
				reduplicateElement.toArray(new String[reduplicateElement.size()]), newColNames, newTypes);
		MTable xt = MTable.creatMTable(newColNames.toArray(new String[newColNames.size()]), newTypes.toArray(new Class[newTypes.size()]));
		MTableOutputStream xos = new MTableOutputStream(xt);
		innerJoin(leftMTable, rightMTable, xos, groupcomparecols);
		return xt;
	}

	/**
	 * Shallow copy: a new list holding the same element objects, which is enough to keep buffered
	 * rows from being changed by later in-place reads.
	 */
	private static ArrayList<Object> cloneArrayList(ArrayList<Object> al) {
		ArrayList<Object> newArrayList = new ArrayList<Object>();
		for (int i = 0; i < al.size(); i++) {
			newArrayList.add(al.get(i));
		}
		return newArrayList;
	}

	/**
	 * Same merge as generateNewNamesAndTypes, except that a repeated name-and-class column is
	 * accepted only when its name is in comparecolNames; any other repeat throws. Example:
	 * left(id:Long, v:Double) and right(id:Long, w:Double) with {id} give [id, v, w] with maps
	 * [0,1] and [0,2]; if right also held v:Double, it would throw.
	 */
	private static void generateNewNamesAndTypesNoConflict(ArrayList<String[]> colNames, ArrayList<Class[]> types,
			ArrayList<int[]> insertState, String[][] newColNames, Class[][] newTypes, String[] comparecolNames) throws Exception {
		if (null == colNames || null == types || null == insertState || comparecolNames == null)
			throw new Exception("the target tables have wrong colnames or types!");
		if (null == newColNames || null == newTypes)
			throw new Exception("generateNewNamesAndTypes has wrong paramete!");
		if (colNames.size() != types.size() || colNames.size() != insertState.size())
			throw new Exception("the colNames and the types of the target tables have different length!");
		ArrayList<String> newColNamesList = new ArrayList<String>();
		ArrayList<Class> newTypesList = new ArrayList<Class>();
		for (int i = 0; i < colNames.size(); i++) {
			String[] firstDatasetColNames = colNames.get(i);
			Class[] firstDatasetTypes = types.get(i);
			if (firstDatasetColNames == null || firstDatasetTypes == null || firstDatasetColNames.length != firstDatasetTypes.length)
				continue;
			int[] firstState = new int[firstDatasetColNames.length];
			insertState.set(i, firstState);
			for (int j = 0; j < firstDatasetColNames.length; j++) {
				try {
					firstState[j] = insertType(newColNamesList, newTypesList, firstDatasetColNames[j], firstDatasetTypes[j]);
				} catch (colConflict ccf) {
					int z = 0;
					for (z = 0; z < comparecolNames.length; z++) {
						if (firstDatasetColNames[j].equals(comparecolNames[z]))
							break;
					}
					if (z == comparecolNames.length)
						throw new Exception("col names have conflicts");
					firstState[j] = ccf.index;
				}
			}
		}
		newColNames[0] = newColNamesList.toArray(new String[newColNamesList.size()]);
		newTypes[0] = newTypesList.toArray(new Class[newTypesList.size()]);
	}

	/**
	 * List adapter for generateNewNamesAndTypesNoConflict; it clears and refills the caller's
	 * lists exactly as generateNewNamesAndTypesByList does.
	 */
	public static ArrayList<int[]> generateNewNamesAndTypesByListNoConflict(MTable[] targetTable, String[] comparecolNames,
			ArrayList<String> newColNames, ArrayList<Class> newTypes) throws Exception {
		ArrayList<int[]> insertState = new ArrayList<int[]>();
		String[][] passValueNewColNames = new String[1][];
		Class[][] passValueNewTypes = new Class[1][];
		insertState = generateNewNamesAndTypesNoConflict(targetTable, comparecolNames, passValueNewColNames, passValueNewTypes);
		newColNames.clear();
		newTypes.clear();
		newColNames.addAll(Arrays.asList(passValueNewColNames[0]));
		newTypes.addAll(Arrays.asList(passValueNewTypes[0]));
		return insertState;
	}

	/**
	 * 用于生成并行合的总的目标col的字段名集合以及类型集合，只有comparecolNames中的列允许重复
	 * 
	 * @param targetTable
	 *            目标表数组
	 * @param comparecolNames
	 *            允许重复的列名
	 * @param newColNames
	 *            生成的新colName
	 * @param newTypes
	 *            生成的新的类型
	 * @return 每个目标表各列写入新表内的下标
	 * @throws Exception
	 */
	public static ArrayList<int[]> generateNewNamesAndTypesNoConflict(MTable[] targetTable, String[] comparecolNames, String[][] newColNames,
			Class[][] newTypes) throws Exception {
		// As in generateNewNamesAndTypes, the private step gets copies of each table's arrays and
		// a list holding one null slot per table.
		ArrayList<int[]> insertState = new ArrayList<int[]>();
		for (int i = 0; i < targetTable.length; i++) {
			insertState.add(null);
		}
		ArrayList<String[]> colNames = new ArrayList<String[]>();
		ArrayList<Class[]> types = new ArrayList<Class[]>();
		// 复制数据
		for (int i = 0; i < targetTable.length; i++) {
			colNames.add(targetTable[i].getColNames().clone());
			types.add(targetTable[i].getColTypes().clone());
		}
		// 初始化
		insertState = new ArrayList<int[]>();
		for (int i = 0; i < targetTable.length; i++) {
			insertState.add(null);
		}
		generateNewNamesAndTypesNoConflict(colNames, types, insertState, newColNames, newTypes, comparecolNames);
		return insertState;
	}

}
