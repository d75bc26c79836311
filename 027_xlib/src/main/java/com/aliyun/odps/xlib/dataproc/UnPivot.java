/*
 * Checks the arguments for an unpivot of an ODPS table and requires every column to be unpivoted
 * to share one type. It then builds the output schema: the signal columns, a String merge column,
 * and a value column typed like the unpivoted columns. Job settings go into a parameter map that
 * MRJsonBuilder.getUnpivotMRJson turns into one job, run synchronously through XLibExecutor. The
 * input reads only the signal columns followed by the unpivot columns, and signalColumnSize in the
 * map matches that leading group.
 */
package com.aliyun.odps.xlib.dataproc;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Instance.TaskStatus.Status;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UnPivot {
  
  /**
   * 行列转置API
   * 
   * @param inputTableName
   *          输入表名
   * @param signalColumn
   *          不转置的列名
   * @param unPivotColumns
   *          要转置的列
   * @param newMergeColumnName
   *          转置产生的新变量
   * @param valueColumnName
   *          unPivotColumns的值，新的列，类型与unPivotColumns一致
   * @param outputTableName
   *          输出表名
   * @param newValueMapping
   *          新的mergeColumn的值，默认为原始unPivotColumnName
   * @param inputPartitions
   *          输入表的分区
   * @param jel
   * @throws Exception 
   */
  public static void calc(String inputTableName, String[] signalColumn,
      String[] unPivotColumns, String newMergeColumnName,
      String valueColumnName, String outputTableName,
      String[] newValueMapping, String[] inputPartitions, JobEventListener jel) throws Exception {
    // Each required name is rejected when null or empty.
    if (newMergeColumnName == null || newMergeColumnName.equals(""))
      throw new Exception("you must set newMergeColumnName");

    if (inputTableName == null || inputTableName.equals(""))
      throw new Exception("you must set inputTableName");

    if (valueColumnName == null || valueColumnName.equals(""))
      throw new Exception("you must set valueColumnName");

    if (outputTableName == null || outputTableName.equals(""))
      throw new Exception("you must set outputTableName");

    List<String> unPivotList = null;

    // A null array and an empty array both reach the else branch and fail.
    if (unPivotColumns != null && unPivotColumns.length > 0) {
      unPivotList = Arrays.asList(unPivotColumns);
      // At least two columns are required to unpivot.
      if (unPivotList.size() < 2)
        throw new Exception(
            "unPivotColumns must cotain at least two column");
    } else {
      throw new Exception(" you must set the unPivotColumns");
    }

    List<String> signalColumnList = null;

    if (signalColumn != null && signalColumn.length > 0) {
      signalColumnList = Arrays.asList(signalColumn);
    } else {
      throw new Exception("you must set the signalColumn");
    }

    String newValueMappingString = null;
    if (newValueMapping != null) {
      // A custom mapping must give exactly one value per unpivot column, positionally.
      if (newValueMapping.length != unPivotColumns.length) {
        throw new Exception(
            "column value mapping size should equals unPivot column size");
      } else {
        newValueMappingString = XLibConstant.GSON.toJson(newValueMapping);
      }
    } else {
      // Without a mapping, the merge values are the column names themselves, for example q1, q2,
      // q3 serialized as a JSON array.
      newValueMappingString = XLibConstant.GSON.toJson(unPivotColumns);
    }

    // check the types of unPivotColumns are the same.
    OdpsTable inputTable = new OdpsTable(inputTableName);
    // The first column's type is the reference every other unpivot column must equal.
    String unPivotType = inputTable.getColTypeByName(unPivotList.get(0));
    for (String column : unPivotList) {
      if (!unPivotType.equals(inputTable.getColTypeByName(column))) {
        throw new Exception(
            "The type of unPivotColumns should be all the same");
      }
    }

    // Output layout is the signal columns, then the merge column, then the value column. Example:
    // signal [id], unpivot [q1, q2], merge quarter, value sales gives id, quarter, sales.
    String[] nameCols = new String[signalColumnList.size() + 2];
    Class[] types = new Class[signalColumnList.size() + 2];

    int i = 0;
    for (i = 0; i < signalColumnList.size(); i++) {
      nameCols[i] = signalColumnList.get(i);
      types[i] = inputTable.getColClassByName(nameCols[i]);
    }

    nameCols[signalColumnList.size()] = newMergeColumnName;
    nameCols[signalColumnList.size() + 1] = valueColumnName;

    types[signalColumnList.size()] = String.class;
    // Taking the first unpivot column's class is sound because the loop above proved all unpivot
    // columns share one type.
    types[signalColumnList.size() + 1] = inputTable
        .getColClassByName(unPivotList.get(0));

    String jobName = "xlab_unpivot";

    String uri = "package://odps_xlib_mrd_b/xlab_pivot_exe";

    // Signal columns come first in the input column list, which is why signalColumnSize is sent
    // below.
    List<String> columnList = new LinkedList<String>();
    columnList.addAll(signalColumnList);
    columnList.addAll(unPivotList);

    OdpsInputData sourceTableData = new OdpsInputData(inputTableName,
        inputPartitions, columnList.toArray(new String[0]));

    // 8-bytes-per-cell estimate over only the selected columns. Unlike the sampling jobs, the
    // estimator is called with true here.
    double needMem = sourceTableData.getColSize()
        * sourceTableData.getRowSize() * 8;
    int instanceCount = ResourceEstimator.getInstanceNum(needMem, true);

    Map map = new HashMap();
    map.put("instanceCount", instanceCount);
    map.put("signalColumnSize", signalColumnList.size());
    map.put("mergeValues", newValueMappingString);

    String sourceTableJsonStr = sourceTableData.toJson();

    map.put("InputTable", sourceTableJsonStr);

    String resultTableJsonStr = new OdpsOutputData(outputTableName, nameCols,
        types).toJson();

    map.put("OutputTable", resultTableJsonStr);

    String[] calcResult = new String[1];

    // When a listener is present, it gets the same instance count used to build the job.
    if (jel != null) {
      jel.setInstanceNum(instanceCount);
    }
    MRJson jsonMR = MRJsonBuilder.getUnpivotMRJson(jobName, instanceCount, uri,
        map);
    Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR,
        calcResult, jel);
    // Any status other than SUCCESS, cancellation included, becomes an unchecked RuntimeException
    // carrying the executor's result text.
    if (status.getStatus() != Status.SUCCESS) {
      throw new RuntimeException("unpivot running failed" + calcResult[0]);
    }

  }

}
