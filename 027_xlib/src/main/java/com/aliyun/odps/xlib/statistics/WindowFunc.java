/*
 * Adds up to five window-function columns to a table in three steps, each writing a new table.
 * First DataTools.appendID copies the input into a temporary table with an extra id column. Next a
 * CREATE TABLE ... AS SELECT evaluates the window expressions over that copy. Last, a resort
 * MapReduce job reads the result with the id column as its sort column and writes the output table
 * without the id. All three steps use the same id column name, so they must run in this order and
 * none can be skipped.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.OdpsSession;
import com.aliyun.odps.xlib.session.XLibSession;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowFunc {

    /**
     * Name of the column that appendID adds. The window SELECT reads it, each order by clause gets
     * it as a last key, and the resort job takes it as its sort column.
     */
    private static String idColumnName = "xlib_windowsfunction_idcolumn";

    public static void calc(String inputTable, String outputTable, String[] remainColumns,
            String[] expressions, String[] newColumnNames, String[] inputPartitions,
            JobEventListener jel) throws Exception {

        // Between one and five expressions are accepted; null, an empty array or six or more fail
        // before any job runs.
        if (null == expressions || 0 == expressions.length) {
            throw new Exception("conditions should be more than 1");
        } else if (5 < expressions.length) {
            throw new Exception("for now，maximum 5 window functions allowed ");
        }

        // each expression needs an over(...) clause; an order by also gets the id column appended
        for (int i = 0; i < expressions.length; i++) {

            String tempStr = expressions[i];
            if (!tempStr.contains("over")) {
                throw new Exception("窗口聚合函数需指定聚合条件，如over(partition by a order by b)");
            }
            // Only the text after the first "over" is checked. It must contain "partition " or
            // "order " with the trailing space, so "over()" is rejected.
            if (!tempStr.split("over")[1].contains("partition ") && !tempStr.split("over")[1].contains("order ")) {
                throw new Exception("窗口聚合函数需指定聚合条件，如over(partition by a order by b)");
            }

            // Adds the id column as the last order by key, so rows with equal sort values are
            // ordered by their id. Example: "row_number() over(partition by a order by b)" becomes
            // "row_number() over(partition by a order by b,xlib_windowsfunction_idcolumn)". The
            // insert point is the last ")" in the whole expression, so it must close the over
            // clause.
            if (tempStr.split("over")[1].contains("order ") && tempStr.split("over")[1].contains(" by ")) {
                int index = tempStr.lastIndexOf(")");
                expressions[i] = tempStr.substring(0, index) + "," + idColumnName + ")";
            }
        }

        // Each step writes a freshly named temporary table, so the input table is never written
        // to.
        String outIDTable = XLibSession.getTempTableName();
        try {
            // A failure while appending ids is logged at SEVERE and does not stop the
            // window-function step.
            appendColumnID(inputTable, outIDTable, inputPartitions);
        } catch (Exception ex) {
            Logger.getLogger(WindowFunc.class.getName()).log(Level.SEVERE, null, ex);
        }

        String outWindowsFunction = XLibSession.getTempTableName();

        runWindowsFunction(outIDTable, remainColumns, expressions, newColumnNames,
                outWindowsFunction, jel);

        runResortFunction(outWindowsFunction, outputTable, idColumnName, jel);
    }

    /**
     * Copies inputTable, limited to inputPartitions, into outIDTable with the id column added; the
     * selected columns and the other two optional arguments are passed as null.
     */
    private static void appendColumnID(String inputTable, String outIDTable, String[] inputPartitions) throws Exception {

        String[] selectedColumns = null;

        DataTools.appendID(inputTable, selectedColumns, inputPartitions,
                outIDTable, null, idColumnName, null);
    }


    /**
     * Appends " LIFECYCLE n" only when the session-wide lifecycle is positive. The read happens
     * under OdpsSession.lock and the class monitor. The caller puts it between the table name and
     * AS SELECT.
     */
    private static synchronized void addLifeCycle(StringBuffer sql) {
        OdpsSession.lock.lock();
        try {
            if (OdpsSession.getGLOBALLIFYCYCLE() > 0) {
                sql.append(" LIFECYCLE ").append(OdpsSession.getGLOBALLIFYCYCLE());
            }
        } finally {
            OdpsSession.lock.unlock();
        }
    }

    private static void runWindowsFunction(String inputTable, String[] remainColumns,
            String[] conditions, String[] newColumnNames, String outputTable,
            JobEventListener jel) throws Exception {

        // Builds "create table OUT [LIFECYCLE n] as select id, remain..., expr0 as name0, ... from
        // IN". newColumnNames needs at least as many entries as conditions, because each
        // expression takes the alias at its own index.
        StringBuffer exesql = new StringBuffer();

        exesql.append("create table ").append(outputTable);
        addLifeCycle(exesql);
        // The id column is always selected first, so the resort step finds it in the new table.
        exesql.append("  as  select  ").append(idColumnName);

        if (null != remainColumns) {
            for (String column : remainColumns) {
                exesql.append(",").append(column);
            }
        }

        for (int i = 0; i < conditions.length; i++) {
            exesql.append(",").append(conditions[i]).append(" as ").append(newColumnNames[i]);
        }

        exesql.append(" from ").append(inputTable);

        SQLExecutor.execSQL(exesql.toString(), jel);

    }

    private static void runResortFunction(String inputTableName, String outputTableName,
            String sortColumn, JobEventListener jel) throws Exception {

        OdpsTable inputTable = new OdpsTable(inputTableName);
        String[] partitions = null;
        // Column order for the job input: the sort column first, then every other column in table
        // order.
        List<String> columnList = new LinkedList<>();

        columnList.add(sortColumn);

        for (String columnName : inputTable.getColNames()) {
            if (!columnName.equals(sortColumn)) {
                columnList.add(columnName);
            }
        }

        // construct input/output table to Map
        OdpsInputData sourceTableData =
                new OdpsInputData(inputTableName, partitions, columnList.toArray(new String[0]));

        // Memory need is the input's column size times 8, and ResourceEstimator turns it into the
        // instance count that is put in the job map.
        double needMem = sourceTableData.getColSize() * 8L;
        int instanceCount = ResourceEstimator.getInstanceNum(needMem, true);

        Map map = new HashMap<>();
        map.put("instanceCount", instanceCount);

        String sourceTableJsonStr = sourceTableData.toJson();
        map.put("InputTable", sourceTableJsonStr);

        // Drops the id so the output schema is the remaining columns. The types array is filled in
        // the same order, one class per name.
        columnList.remove(sortColumn);
        Class[] types = new Class[columnList.size()];
        for (int i = 0; i < columnList.size(); i++) {
            types[i] = inputTable.getColClassByName(columnList.get(i));
        }
        String resultTableJsonStr =
                new OdpsOutputData(outputTableName, columnList.toArray(new String[0]), types).toJson();

        String jobName = "xlab_windowsfunction";
        String uri = "package://odps_xlib_mrd_b/xlab_resort_exe";
        map.put("OutTable", resultTableJsonStr);

        String[] calcResult = new String[1];
        MRJson jsonMR = MRJsonBuilder.getReSortMRJson(jobName, instanceCount, uri, map);

        if (jel != null) {
            // The listener is told to expect the job instances plus up to 20 more. For example, 30
            // instances reports 50, and 5 reports 10.
            jel.setInstanceNum(instanceCount + Math.min(instanceCount, 20));
        }

        // calcResult[0] is handed to syncExec and is used as the error text when the status is not
        // SUCCESS.
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            throw new RuntimeException("windowsfunction running failed：" + calcResult[0]);
        }
    }

}
