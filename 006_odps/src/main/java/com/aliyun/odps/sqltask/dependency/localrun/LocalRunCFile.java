/*
 * Reads a local-run result directory into JSON rows and can delete that directory afterwards.
 * fetchSelectDescResult loads the directory with LocalRunData, which needs its data path set
 * before loading. It then emits one JSON array per row, with cells in the metadata column order.
 * The static getResultPath walks an action tree breadth-first and returns the result directory of
 * the first FuxiAction it meets.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.MockCFile;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.operation.JobPlanOperation;
import com.aliyun.odps.sqltask.operation.action.FuxiAction;
import com.aliyun.odps.sqltask.operation.action.SqlAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class LocalRunCFile extends MockCFile {
  @Override
  public JsonArray fetchSelectDescResult(JobPlanOperation.SelectDesc selectDesc,
                                         boolean needDeleteAfterRead) {
    // The select description's location is the directory on local disk that LocalRunData loads
    // from.
    String path = selectDesc.location;

    // The data is keyed by the current context's instance id. setDataPath must come before
    // loadLocalRunData.
    LocalRunData localRunData = new LocalRunData(
        Context.getInstance().getInstanceId());
    localRunData.setDataPath(path);
    localRunData.loadLocalRunData();

    JsonArray ret = new JsonArray();
    // The column order comes from the metadata, and each row array below follows it, so output
    // position i always matches colNames[i].
    List<String> colNames = localRunData.getMetaData().columnMeta.stream()
        .map(col -> col.colName).collect(Collectors.toList());

    LocalRunReadIterator readIter = localRunData.getReadIterator();
    while (readIter.hasNext()) {
      DataRow row = readIter.next();
      JsonArray element = new JsonArray();
      for (String col : colNames) {
        // A null cell is added as JSON null, and any other value becomes a JSON string. For
        // example, a row {a=1, b=null} yields ["1", null].
        JsonPrimitive primitive = row.getData(col) == null ?
            null : new JsonPrimitive(row.getData(col).toString());
        element.add(primitive);
      }
      ret.add(element);
    }

    // Deletion happens only after every row has been copied into ret. If deletion fails, the trace
    // is printed and the rows already read are still returned.
    if (needDeleteAfterRead) {
      File resultDir = new File(path);
      try {
        FileUtils.deleteDirectory(resultDir);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  /**
   * Breadth-first search over SqlAction children. The result path is built from the first
   * FuxiAction's plan id and job name, and null is returned when the tree holds no FuxiAction.
   */
  public static String getResultPath(SqlAction root) {
    Queue<SqlAction> traverseQueue = new LinkedList<>();
    traverseQueue.add(root);

    while (!traverseQueue.isEmpty()) {
      SqlAction sqlAction = traverseQueue.poll();
      if (sqlAction instanceof FuxiAction) {
        FuxiAction fuxiAction = (FuxiAction)sqlAction;
        String jobSuffix = FuxiAction.generateJobSuffix(fuxiAction.getPlanId(), fuxiAction.mJobName);
        String instanceId = Context.getInstance().getInstanceId();
        // getResultPath(jobSuffix) creates result/<suffix> under the instance directory, so this
        // call also makes that directory.
        return new LocalRunConfigs(instanceId).getResultPath(jobSuffix);
      } else {
        sqlAction.getChildren().forEach(child -> traverseQueue.add(child));
      }
    }

    return null;
  }
}
