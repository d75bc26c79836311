/*
 * Builds stat-task descriptions for sorting and ranking a table and for a simple summary of a
 * table. Short overloads fill in defaults and pass them to one full builder per operation. For
 * sort_rank these are a null partition list and null ties, plus rank number 100 and a null round
 * mode; for simple_summary they are null partition lists. Each full builder creates a StatTask and
 * sets the method name. It adds the mandatory table names unconditionally and each optional value
 * only when non-null, then attaches the properties and returns the task unrun.
 */
package com.aliyun.openservices.odps.jobs.xlib;

import com.aliyun.openservices.odps.jobs.Property;
import com.aliyun.openservices.odps.jobs.Task;
import com.aliyun.openservices.odps.jobs.xlib.internal.StatTask;
import com.aliyun.openservices.odps.jobs.xlib.internal.XLibProperties;

public class StatAlgorithm 
{
	
//    sort_rank
//    输入参数:
//    String InputTable :待排序表名称。
//    String SelectedCol :参与排序的列，可选参数。
//    Table InputTablePartitionListStr :参与计算的输入表分区，可选参数。
//    Table SortTable :排序结果表。
//    Table RankTable :排名结果表。
//    String IDCols :ID 列，可选参数。
//    String GroupCols :分组列，可选参数。
//    int RankNumber :最大排名个数，不输入时按默认个数：100
//    String RoundMode :并列排名算法选择，可选参数。
//    String Ties :并列的处理方式，可选参数。
	
    public static Task sortRankTask(String inputTable,
                                    String selectedCol,
                                    String outputSortTable,
                                    String outputRankTable,
                                    String iDCols,
                                    String groupCols) {
		// Also leaves the round mode, input partition list and ties unset.
		return sortRankTask(inputTable, selectedCol, outputSortTable, outputRankTable, iDCols, groupCols, 100, null);
	}

    public static Task sortRankTask(String inputTable,
                                    String selectedCol,
                                    String outputSortTable,
                                    String outputRankTable,
                                    String iDCols,
                                    String groupCols, int rankNumber, String roundMode) {
		// The null is inserted as the third argument, the partition list, so every later argument
		// shifts one place in the full builder.
		return sortRankTask(inputTable, selectedCol, null, outputSortTable, outputRankTable, iDCols, groupCols, rankNumber, roundMode, null);
	}

    public static Task sortRankTask(String inputTable,
                                    String selectedCol,
                                    String inputTablePartitionListStr,
                                    String outputSortTable,
                                    String outputRankTable,
                                    String iDCols,
                                    String groupCols, int rankNumber, String roundMode, String ties) {
		StatTask t = new StatTask("stattask");
		t.setMethod("sort_rank");
		
		XLibProperties prop = new XLibProperties();
		prop.addProperty(new Property("InputTable", inputTable));

		// Only null is filtered, so an empty string is still sent; this holds for every optional
		// value in this file.
		if (selectedCol != null) {
			prop.addProperty(new Property("SelectedCol", selectedCol));
		}

		if (inputTablePartitionListStr != null) {
			prop.addProperty(new Property("InputTablePartitionListStr",
                                          inputTablePartitionListStr));
		}

		prop.addProperty(new Property("SortTable", outputSortTable));
		prop.addProperty(new Property("RankTable", outputRankTable));

		if (groupCols != null) {
			prop.addProperty(new Property("GroupCols", groupCols));
		}

		if (iDCols != null) {
			prop.addProperty(new Property("IDCols", iDCols));
		}

		// RankNumber is always sent with no range check; for example, 0 becomes "0".
		prop.addProperty(new Property("RankNumber", Integer
                                                    .toString(rankNumber)));

		if (null != roundMode) {
			prop.addProperty(new Property("RoundMode", roundMode));
		}

		if (null != ties) {
			prop.addProperty(new Property("Ties", ties));
		}

		t.setProperties(prop);
		return t;
	}
	
	public static Task SummaryTask(String tableName, String outputTableName){
		// Both partition lists are null, so the summary reads the whole input table and writes
		// without an output partition.
		return SummaryTask(tableName, null, outputTableName, null);
	}
	
	public static Task SummaryTask(String tableName, String InputTablePartitionListStr, String outputTableName) {
		return SummaryTask(tableName, InputTablePartitionListStr, outputTableName, null);
	}
	
	public static Task SummaryTask(String tableName, String InputTablePartitionListStr, String outputTableName, String OutputTablePartitionListStr) {
		StatTask t = new StatTask("stattask");
		t.setMethod("simple_summary");
		XLibProperties prop = new XLibProperties();
		prop.addProperty(new Property("InputTable", tableName));

		if (null != InputTablePartitionListStr) {
			prop.addProperty(new Property("InputTablePartitionListStr", InputTablePartitionListStr));
		}
		// StatResultTable is added unconditionally, even when the output name is null.
		prop.addProperty(new Property("StatResultTable", outputTableName));

		if (null != OutputTablePartitionListStr) {
			prop.addProperty(new Property("OutputTablePartitionListStr", OutputTablePartitionListStr));
		}
		
		t.setProperties(prop);
		return t;
	}
}
