/*
 * Pivots a long-format table into a wide one: each group of signal-column values becomes one
 * output row, and each pivot value becomes an output column holding the value column's value. calc
 * checks its arguments and then builds two index-aligned lists. One holds the pivot values and the
 * other the output column names. The values come from the caller, from a SQL distinct query, or
 * from a frequency summary when the pivot column is datetime. It then derives the output schema
 * and submits a MapReduce job. The job receives the values as JSON and the names through the
 * output table. Failures come back as exceptions.
 */
package com.aliyun.odps.xlib.dataproc;

import com.aliyun.odps.Instance;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.OdpsTablePartition;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.SQLExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class Pivot {
    /**
     * Shared by all calls. It parses caller-supplied datetime pivot values and formats discovered
     * dates into column names. The pattern goes down to milliseconds, so dates that differ only in
     * milliseconds still get different names.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

    /**
     * Blocks until the job ends. signalColumn is required, pivotValue and columnMapping are
     * optional, and jel may be null. A failed job raises RuntimeException, and bad arguments raise
     * Exception before anything runs.
     */
    public static void calc(String inputTableName, String[] signalColumn, String pivotColumn, String valueColumn,
            String outputTableName, String[] pivotValue, String[] columnMapping, String[] inputPartitions,
            JobEventListener jel) throws Exception {
        List<String> groupColumnList = null;
        if (signalColumn == null || signalColumn.length <= 0) {
            throw new Exception("you must set signalColumn");
        } else {
            groupColumnList = Arrays.asList(signalColumn);
        }

        List<String> pivotValueList = null;
        if (pivotValue != null && pivotValue.length > 0) {
            pivotValueList = Arrays.asList(pivotValue);
        }

        OdpsTable inputTable = new OdpsTable(inputTableName);
        List<String> tempColumnsList = Arrays.asList(inputTable.getColNames());

        // Only caller-supplied values are type-checked, and only for Long and Double pivot
        // columns. For example, "3.5" against a Long column fails Long.parseLong and throws.
        // Values for other column types pass unchecked.
        if (pivotValueList != null) {
            Class pivotColumnType = inputTable.getColClassByName(pivotColumn);
            if (pivotColumnType == Long.class) {
                for (String onePivotValue : pivotValueList) {
                    try {
                        Long.parseLong(onePivotValue);
                    } catch (NumberFormatException e) {
                        throw new Exception(
                                "Pivot Value should be type of " + pivotColumnType.getName() + " but get " + onePivotValue);
                    }
                }
            }
            if (pivotColumnType == Double.class) {
                for (String onePivotValue : pivotValueList) {
                    try {
                        Double.parseDouble(onePivotValue);
                    } catch (NumberFormatException e) {
                        throw new Exception(
                                "Pivot Value should be type of " + pivotColumnType.getName() + " but get " + onePivotValue);
                    }
                }
            }
        }

        List<String> newColumnsList = new LinkedList<String>();
        // With no values given, the distinct values are discovered from the data. Those helpers
        // fill pivotValueList in place and return the matching column names.
        if (pivotValueList == null || pivotValueList.size() == 0) {
            pivotValueList = new LinkedList<String>();
            
            if(inputTable.getColTypeByName(pivotColumn).equals("datetime")){
                newColumnsList = getDateColumnValues(pivotColumn, inputTableName,pivotValueList,inputPartitions,jel);
            }else{
            newColumnsList = getColumnValues(pivotColumn,inputTableName, pivotValueList,inputPartitions);
            }
        } else {
            // A rename mapping must supply exactly one name per pivot value, because
            // columnMapping[i] names the column of pivotValueList.get(i).
            if ((columnMapping != null) && (columnMapping.length != pivotValueList.size())) {
                throw new Exception("the rename Mapping size doesn't equal pivotValues Size");
            }

            int columnCount = 0;
            for (int i = 0; i < pivotValueList.size(); i++) {

                if (++columnCount > 2000) {
                    throw new Exception("there will be more than 2000 columns after pivot,please limit the values ");
                }
                String tempColumnName;
                if (columnMapping == null) {
                    // Default names replace each listed punctuation character with an underscore.
                    // For example, "a-b c" becomes "Pivot_a_b_c".
                    tempColumnName =
                            "Pivot_" + pivotValueList.get(i).replace(" ", "_").replace(",", "_").replace("/", "_")
                                    .replace("-", "_").replace(":", "_").replace(";", "_").replace(".", "_")
                                    .replace("?", "_").replace("@", "_").replace("*", "_").replace("(", "_")
                                    .replace(")", "_").replace("+", "_");

                } else {
                    tempColumnName = columnMapping[i];
                }

                // Sanitizing can merge values. "a b" and "a-b" both give "Pivot_a_b", which is
                // rejected here, as is a repeated name in columnMapping.
                if (newColumnsList.contains(tempColumnName)) {
                    throw new Exception("there will be duplicate column name after pivot");
                }
                newColumnsList.add(tempColumnName);
            }
            
            // datetime pivot values are passed on as epoch milliseconds
            if(inputTable.getColTypeByName(pivotColumn).equals("datetime")){
                // This runs after the names are built, so names come from the text as typed while
                // the job receives epoch milliseconds. A value not matching the sdf pattern makes
                // parse throw.
                for(int i=0;i<pivotValueList.size();i++){  
                    pivotValueList.set(i, sdf.parse(pivotValueList.get(i)).getTime()+"");
                }
            }
        }

        // The limit counts group columns as well. For example, 1995 pivot columns plus 6 signal
        // columns gives 2001, which throws.
        if (newColumnsList.size() + signalColumn.length > 2000) {
            throw new Exception("there will be more than 2000 columns after pivot,please limit the values ");
        }
        // Output layout puts the group columns first, with their input types, followed by one
        // column per pivot value, all typed as valueColumn.
        String[] nameCols = new String[newColumnsList.size() + groupColumnList.size()];
        Class[] types = new Class[newColumnsList.size() + groupColumnList.size()];
        int i = 0;
        List<String> typeList = new LinkedList<String>();
        for (i = 0; i < groupColumnList.size(); i++) {
            nameCols[i] = groupColumnList.get(i);
            types[i] = inputTable.getColClassByName(groupColumnList.get(i));
            typeList.add(types[i].toString());
        }
        // i carries on from the previous loop, so it starts at groupColumnList.size(). j walks
        // newColumnsList, keeping pivot names after the group columns.
        for (int j = 0; i + j < nameCols.length; j++) {
            nameCols[i + j] = newColumnsList.get(j);

            types[i + j] = inputTable.getColClassByName(valueColumn);
            typeList.add(types[i + j].toString());
        }

        String jobName = "xlab_pivot";
        String uri = "package://odps_xlib_mrd_b/xlab_pivot_exe";
        // The job reads only the group, pivot and value columns, in that order.
        List<String> columnList = new LinkedList<String>();
        columnList.addAll(groupColumnList);
        columnList.add(pivotColumn);
        columnList.add(valueColumn);
        OdpsInputData sourceTableData = new OdpsInputData(inputTableName, inputPartitions, columnList.toArray(new String[0]));

        // Estimate resources
        double needMem = sourceTableData.getColSize() * sourceTableData.getRowSize() * 8L;
            int instanceCount = ResourceEstimator.getInstanceNum(needMem, true);


        Map map = new HashMap();
        map.put("instanceCount", instanceCount);
        String sourceTableJsonStr = sourceTableData.toJson();
        map.put("InputTable", sourceTableJsonStr);
        Vector<String> values = new Vector<String>();
        values.addAll(pivotValueList);

         // Reducers are capped at 20. With 35 mappers there are 20 reducers, and the listener is
         // told 55 instances.
         int reduceInstanceCount = Math.min(instanceCount, 20);
        // realValues keeps the order of pivotValueList, so value k of the job lines up with output
        // column groupColumnSize + k. Datetime values are epoch-millisecond strings here.
        map.put("realValues", XLibConstant.GSON.toJson(values));
        map.put("groupColumnSize", groupColumnList.size());
        map.put("groupColumns", XLibConstant.GSON.toJson(groupColumnList));
        map.put("pivotColumn", pivotColumn);
        map.put("valueColumn", valueColumn);
        map.put("pivotValueSize", pivotValueList.size());

        String resultTableJsonStr = new OdpsOutputData(outputTableName, nameCols, types).toJson();
        map.put("OutTable", resultTableJsonStr);
        
        MRJson jsonMR = MRJsonBuilder.getPivotMRJson(jobName, instanceCount, uri, map, reduceInstanceCount);
        String[] calcResult = new String[1];
        
        if(jel!=null){
            jel.setInstanceNum(instanceCount + reduceInstanceCount);
        }
        // syncExec waits for completion, and the job's message is read back from calcResult[0].
        Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);

        if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
            // This error code means two rows of one group share a pivot value. The code prefix is
            // stripped and the remainder rethrown with a shorter message.
            if (calcResult[0]
                    .startsWith("ODPS-0540011: MR job fail duplicate value in one group, please check the data")) {
                throw new RuntimeException("duplicate value in one group, please check the data:" + calcResult[0]
                        .replaceFirst("ODPS-0540011: MR job fail duplicate value in one group, please check the data,",
                                ""));

            } else {
                throw new RuntimeException("pivot running failed:" + calcResult[0]);
            }
        }

    }

    /**
     * Finds the distinct pivotColumn values of the given partitions (all, when none are given) with
     * SQL and appends them to realDistinctValue, in the same order as the returned column names.
     */
    private static List<String> getColumnValues(String pivotColumn, String tableName, List<String> realDistinctValue,
            String[] inputPartitions) throws Exception{
        String tempTableName = XLibSession.getTempTableName();
        String[] nameCols = new String[1];
        OdpsTable inputTable = new OdpsTable(tableName);
        String schemaPivotColumn = null;
        // pivotColumn is matched ignoring case, and the schema's spelling is used in the SQL. A
        // missing column throws before any temp table is created.
        for (String colName : inputTable.getColNames()) {
            if (colName.equalsIgnoreCase(pivotColumn)) {
                schemaPivotColumn = colName;
                break;
            }
        }
        if (schemaPivotColumn == null) {
            throw new Exception("pivotColumn " + pivotColumn + " is not a column of " + tableName);
        }
        nameCols[0] = "value";
        Class[] types = new Class[1];
        // The temp table has one string column, so distinct values of any type are read back as
        // text.
        types[0] = String.class;
        StringBuffer sql = new StringBuffer();
        sql.append("insert into table ").append(tempTableName);

        sql.append(" select distinct(").append(schemaPivotColumn).append(") as value ").append(
                " from ").append(tableName);
        if (inputPartitions != null && inputPartitions.length > 0) {
            // Several partitions are joined with OR, so the values of any of them are found.
            for (int i = 0; i < inputPartitions.length; i++) {
                OdpsTablePartition otp = new OdpsTablePartition();
                otp.fromPartitonStr(inputPartitions[i]);
                // With partitions "p1" and "p2", the query ends "WHERE <cond p1> OR <cond p2>".
                // With none, the whole table is scanned.
                sql.append(i == 0 ? " WHERE " : " OR ").append(otp.getPatitionCondition());
            }
        }
        List<String> newColumnsList = new LinkedList<String>();

        // The order is required: the temp table must exist before the insert, and it is read back
        // only after the SQL finishes.
        OdpsTable.create(tempTableName, nameCols, types);
        SQLExecutor.execSQL(sql.toString());

        OdpsTable otable = new OdpsTable(tempTableName);
        OdpsTableInputStream otis = new OdpsTableInputStream(otable);
        ArrayList read = otis.getRecordTemplate();

        int columnCount = 0;
        while (otis.read(read)) {
            // A null distinct value would yield a column with no usable name, so it is rejected
            // outright.
            if (read.get(0) == null) {
                throw new Exception("there are null values in pivot column, please remove them and run again");
            }
            if (++columnCount > 2000) {
                throw new Exception("there will be more than 2000 columns after pivot,please limit the values ");
            }
            
            // The raw text goes to the caller's list. Only the column name is sanitized, with the
            // same replacement chain as calc.
            realDistinctValue.add(read.get(0).toString());
            
            String tempColumnName = read.get(0).toString();
            tempColumnName = "Pivot_" + tempColumnName.replace(" ", "_")
                    .replace(",", "_")
                    .replace("/", "_")
                    .replace("-", "_")
                    .replace(":", "_")
                    .replace(";", "_")
                    .replace(".", "_")
                    .replace("?", "_")
                    .replace("@", "_")
                    .replace("*", "_")
                    .replace("(", "_")
                    .replace(")", "_")
                    .replace("+", "_");

            if (newColumnsList.contains(tempColumnName)) {
                throw new Exception("there will be duplicate column name after pivot");
            }
            newColumnsList.add(tempColumnName);
        }
        // The temp table is dropped only after every row has been read without error.
        OdpsTable.dropTempTable(tempTableName);
        return newColumnsList;
    }

    private static List<String> getDateColumnValues(String pivotColumn, String inputTableName,
            List<String> pivotValueList,String[] inputPartitions,
          JobEventListener jel) throws Exception {    
        // Datetime distinct values are taken from Summary's per-column frequency map rather than
        // from SQL text, so each key arrives as a Date object.
        String srtTable = XLibSession.getTempTableName();
              SummaryResultTable srt =
                      Summary.calc(inputTableName ,inputPartitions ,new String []{pivotColumn}, srtTable,jel);
              TreeMap<Object, Long> rowFreq = srt.col(pivotColumn).getFrequencyMap();

        List<String> newColumnsList = new LinkedList<String>();
              int columnCount = 0;
              // TreeMap iterates keys in ascending order, so pivot columns appear in date order.
              // pivotValueList and newColumnsList grow together, one entry per key.
              for (Object dateValue : rowFreq.keySet()) {
                  if (dateValue == null) {
                      throw new Exception("there are null values in pivot column, please remove them and run again");
                  }
                  if (++columnCount > 2000) {
                      throw new Exception("there will be more than 2000 columns after pivot,please limit the values ");
                  }
                  // The job receives epoch milliseconds, the same form calc produces from
                  // caller-supplied datetime values.
                  pivotValueList.add(((Date)dateValue).getTime()+"");
                  // Names follow the sdf pattern with slash, space and colon turned into
                  // underscores, giving the shape Pivot_yyyy_MM_dd_HH_mm_ss_SSS.
                  String tempColumnName = "Pivot_"+sdf.format(dateValue).toString().replace(" ", "_")
                          .replace(",", "_")
                          .replace("/", "_")
                          .replace("-", "_")
                          .replace(":", "_")
                          .replace(";", "_")
                          .replace(".", "_")
                          .replace("?", "_")
                          .replace("@", "_")
                          .replace("*", "_")
                          .replace("(", "_")
                          .replace(")", "_")
                          .replace("+", "_");

                  // The check mirrors getColumnValues so that every discovery path rejects
                  // repeated names the same way.
                  if (newColumnsList.contains(tempColumnName)) {
                      throw new Exception("there will be duplicate column name after pivot");
                  }
                  newColumnsList.add(tempColumnName);
              }
        return newColumnsList;
    }
    
}
