/*
 * Resolves column names to positions in an OdpsTable, checks table names and column membership,
 * and builds text from partition specs and table names. Column lookups trim the requested name and
 * compare it case-insensitively against getColNames(). The name-array overload resolves each entry
 * through the single-name overload, so it stops at the first missing column. The other helpers are
 * independent static functions that share no state.
 */
package com.aliyun.odps.xlib.util;

import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableUtil {
	/**
	 * Builds an OdpsTable from the name only when a column list is given, so a null list returns
	 * null without touching the table.
	 */
	public static int[] getSelectedColsIndex(String inputTableName,
			String[] selectedColsName) throws Exception {
		if (selectedColsName == null) {
			return null;
		}
		OdpsTable ot = new OdpsTable(inputTableName);
		return getSelectedColsIndex(ot, selectedColsName);
	}

	public static int[] getSelectedColsIndex(OdpsTable inputTable,
			String[] selectedColsName) throws Exception {
		if (selectedColsName == null) {
			return null;
		}
		int[] colsIndex = new int[selectedColsName.length];
		for (int i = 0; i < selectedColsName.length; i++) {
			colsIndex[i] = getSelectedColsIndex(inputTable, selectedColsName[i]);
		}
		return colsIndex;
	}

	/**
	 * Returns the index of the first column that matches the trimmed colName, ignoring case; e.g.
	 * " ID " matches column "id". Throws for a null table, a null or empty name, or no match, and
	 * a blank name passes the empty check but then finds no match.
	 */
	public static int getSelectedColsIndex(OdpsTable inputTable, String colName)
			throws Exception {
		if (inputTable == null) {
			throw new Exception("input table should not be null");
		}
		if (colName == null || colName.isEmpty()) {
			throw new Exception("colName should not be null or emtpy");
		}
		colName = colName.trim();

		for (int i = 0; i < inputTable.getColNum(); i++) {
			if (inputTable.getColNames()[i].compareToIgnoreCase(colName) == 0) {
				return i;
			}
		}
		throw new Exception("colName " + colName + " not exists in table"
				+ inputTable.tableName);
	}

	/**
	 * Requires a non-empty colNames array and returns false on the first name the table lacks,
	 * using the same trimmed, case-insensitive match.
	 */
	public static boolean isTableContainCols(OdpsTable table, String[] colNames) {
		if (colNames == null || colNames.length == 0)
			throw new RuntimeException();
		String[] tableColNames = table.getColNames();
		for (int i = 0; i < colNames.length; i++) {
			if (!isStrArrayContainStr(tableColNames, colNames[i])) {
				return false;
			}
		}
		return true;
	}

	public static boolean isStrArrayContainStr(String[] strs, String str) {
		str = str.trim();
		for (int i = 0; i < strs.length; i++) {
			if (strs[i].compareToIgnoreCase(str) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts one name or a dotted pair such as "proj.tbl"; each part must be 1 to 128 letters,
	 * digits or underscores. Null or empty input throws instead of returning false.
	 */
	public static boolean isLegalTableName(String tableName) throws Exception {
		if (null == tableName) {
			throw new Exception("tableName is null !");
		}
		if (tableName.isEmpty()) {
			throw new Exception("tableName is empty!");
		}
		String[] strs = tableName.split("\\.");
		if (strs.length == 0 || strs.length > 2) {
			return false;
		}
		String regEx = "^[_a-zA-Z0-9]*$";
		for (int i = 0; i < strs.length; i++) {
			if (null == strs[i] || strs[i].isEmpty() || strs[i].length() > 128) {
				return false;
			}
			Pattern pat = Pattern.compile(regEx);
			Matcher mat = pat.matcher(strs[i]);
			if (!mat.find()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns partition specs into an OR of parenthesised AND clauses with quoted values; e.g.
	 * {"ds=1/hr=2", "ds=3"} gives "(ds='1' and hr='2') or (ds='3')". The array must be non-empty
	 * and every segment must contain '=', or indexing throws.
	 */
	public static String convertPartitionListToCondition(String[] partitionList) {
		StringBuilder sb = new StringBuilder();
		String[] tmp = partitionList[0].split("/");
		String[] tmp1 = tmp[0].split("=");
		sb.append("(");
		sb.append(tmp1[0]);
		sb.append("=");
		sb.append("'");
		sb.append(tmp1[1]);
		sb.append("'");
		for (int i = 1; i < tmp.length; i++) {
			sb.append(" and ");
			String[] tmp2 = tmp[i].split("=");
			sb.append(tmp2[0]);
			sb.append("=");
			sb.append("'");
			sb.append(tmp2[1]);
			sb.append("'");
		}
		sb.append(")");
		for (int i = 1; i < partitionList.length; i++) {
			tmp = partitionList[i].split("/");
			sb.append(" or ");
			sb.append("(");
			tmp1 = tmp[0].split("=");
			sb.append(tmp1[0]);
			sb.append("=");
			sb.append("'");
			sb.append(tmp1[1]);
			sb.append("'");
			for (int j = 1; j < tmp.length; j++) {
				sb.append(" and ");
				String[] tmp2 = tmp[j].split("=");
				sb.append(tmp2[0]);
				sb.append("=");
				sb.append("'");
				sb.append(tmp2[1]);
				sb.append("'");
			}
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Wraps the trimmed, lower-cased name in the input or output prefix on both sides; a null name
	 * returns null.
	 */
	public static String getTableLocation(String tablename, boolean isInput) {
		if (tablename == null) {
			return null;
		}
		String tableLocationPrefix = isInput ? XLibConstant.INPUT_TABLELOCATION_PREFIX
				: XLibConstant.OUTPUT_TABLELOCATION_PREFIX;
		String location = tableLocationPrefix + tablename.trim().toLowerCase()
				+ tableLocationPrefix;
		location = location.toLowerCase();
		return location;
	}
}
