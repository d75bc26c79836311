/*
 * Builds StatTask objects for the sort_rank and simple_summary statistics methods by filling
 * string properties from the arguments. Shorter overloads forward to the full builders with
 * defaults. Optional arguments are left out only when null, so an empty string is still sent as a
 * value.
 */
package com.aliyun.openservices.odps.console.xlib.jobs;

import com.aliyun.odps.Task;
import com.aliyun.odps.Task.Properties;
import com.aliyun.odps.Task.Property;
import com.aliyun.odps.task.StatTask;

public class StatAlgorithm {

    public static Task sortRankTask(String inputTableName, String selectedColStr, String sortTableName,
            String rankTableName, String idColStr, String groupColStr) {
        // Defaults to 100 ranks and no round mode.
        return sortRankTask(inputTableName, selectedColStr, sortTableName, rankTableName, idColStr, groupColStr, 100,
                null);
    }

    public static Task sortRankTask(String inputTableName, String selectedColStr, String sortTableName,
            String rankTableName, String idColStr, String groupColStr, int rankNumber, String roundMode) {
        // Inserts a null partition list between the selected columns and the sort table, and
        // passes a null ties method.
        return sortRankTask(inputTableName, selectedColStr, null, sortTableName, rankTableName, idColStr, groupColStr,
                rankNumber, roundMode, null);
    }

    public static Task sortRankTask(String inputTableName, String selectedColStr, String partitionStr,
            String sortTableName, String rankTableName, String idColStr, String groupColStr, int rankNumber,
            String roundMode, String tiesMethod) {
        StatTask statTask = new StatTask("stattask");
        statTask.setMethod("sort_rank");
        Properties prop = new Properties();
        prop.addProperty(new Property("InputTable", inputTableName));
        // Only a null check guards each optional value, unlike the emptiness checks in the matrix
        // builders.
        if (null != selectedColStr) {
            prop.addProperty(new Property("SelectedCol", selectedColStr));
        }
        if (null != partitionStr) {
            prop.addProperty(new Property("InputTablePartitionListStr", partitionStr));
        }
        prop.addProperty(new Property("SortTable", sortTableName));
        prop.addProperty(new Property("RankTable", rankTableName));
        // Group columns are added before ID columns, the reverse of the parameter order; only the
        // property order is affected.
        if (null != groupColStr) {
            prop.addProperty(new Property("GroupCols", groupColStr));
        }
        if (null != idColStr) {
            prop.addProperty(new Property("IDCols", idColStr));
        }
        // RankNumber is always sent, even when it is zero or negative.
        prop.addProperty(new Property("RankNumber", Integer.toString(rankNumber)));
        if (null != roundMode) {
            prop.addProperty(new Property("RoundMode", roundMode));
        }
        if (null != tiesMethod) {
            prop.addProperty(new Property("Ties", tiesMethod));
        }
        statTask.setXLibProperties(prop);
        return statTask;
    }

    public static Task SummaryTask(String InputTable, String StatResultTable) {
        return SummaryTask(InputTable, null, StatResultTable, null);
    }

    /**
     * Adds a partition list for the input table but sends no output list.
     */
    public static Task SummaryTask(String InputTable, String InputTablePartitionListStr, String StatResultTable) {
        return SummaryTask(InputTable, InputTablePartitionListStr, StatResultTable, null);
    }

    public static Task SummaryTask(String InputTable, String InputTablePartitionListStr, String StatResultTable,
            String OutputTableListStr) {
        StatTask statTask = new StatTask("stattask");
        statTask.setMethod("simple_summary");

        Properties prop = new Properties();
        prop.addProperty(new Property("InputTable", InputTable));
        if (null != InputTablePartitionListStr) {
            prop.addProperty(new Property("InputTablePartitionListStr", InputTablePartitionListStr));
        }
        prop.addProperty(new Property("StatResultTable", StatResultTable));
        // The value of OutputTableListStr is stored under the key OutputTablePartitionListStr.
        if (null != OutputTableListStr) {
            prop.addProperty(new Property("OutputTablePartitionListStr", OutputTableListStr));
        }
        statTask.setXLibProperties(prop);
        return statTask;
    }
}
