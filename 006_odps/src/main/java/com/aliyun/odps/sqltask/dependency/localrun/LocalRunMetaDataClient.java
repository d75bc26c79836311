/*
 * Serves metadata operations for local runs. DDL tasks that carry SQL or privilege DDL go to a
 * MetaOperationProcessor built from the SQL DDL part, and its result is returned. DDL plans arrive
 * as JSON strings and are only checked: each partition they name is looked up, and a warning is
 * logged if it is missing. The path and external-storage methods return null, except the OSS and
 * TableStore path method, which throws.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.ddltask.Ddltask;

import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.sqltask.PotProtoHelper;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.aliyun.odps.sqltask.dependency.MetaDataClient;
import com.aliyun.odps.sqltask.dependency.localrun.meta.MetaOperationProcessor;
import com.aliyun.odps.sqltask.dependency.localrun.meta.PartitionProcessor;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public class LocalRunMetaDataClient implements MetaDataClient {
  public static Logger logger = ConsoleLogger.createLogger();
  private Gson gson = new Gson();

  @Override
  public DDLResult executeDDL(Ddltask.DDLTaskPB ddlTask, SqlTaskRequest sqlTaskRequest) {
    // With neither SQL nor privilege DDL present, a default DDLResult comes back and no metadata
    // is touched.
    if (!ddlTask.hasSqlDDL() && !ddlTask.hasPrivDDL()) {
      return new DDLResult();
    }

    MetaOperationProcessor processor = new MetaOperationProcessor(ddlTask.getSqlDDL());
    return processor.process();
  }

  @Override
  public DDLResult executeDDLPlan(String taskId, String user, String project, List<String> ddlPlans) {
    // Each plan string is parsed as JSON into a DDLPlan, and plans without a partition spec are
    // skipped.
    for(String planStr: ddlPlans) {
      PotProtoHelper.DDLPlan plan = gson.fromJson(planStr, PotProtoHelper.DDLPlan.class);
      String tableName = plan.tableName;
      if(plan.partitionSpec == null || plan.partitionSpec.isEmpty()) {
        continue;
      }

      PartitionSpecProtos.PartitionSpec partSpec = gson.fromJson(plan.partitionSpec, PartitionSpecProtos.PartitionSpec.class);
      // The same spec is parsed again as a generic map of partition column to value, so an empty
      // object such as "{}" is also skipped.
      Map<String, Object> partitionSpec = gson.fromJson(plan.partitionSpec, new TypeToken<Map<String, Object>>() {}.getType());
      if(partitionSpec.isEmpty()) {
        continue;
      }

      PartitionProcessor proc = new PartitionProcessor();
      // Existence is only reported: a missing partition logs a warning, nothing is created, and
      // the loop goes on to the next plan.
      boolean exist = proc.partitionMetaExists(project, tableName, partitionSpec);
      if(!exist) {
        logger.logWarning("No partition found for table" + project + "." + tableName + " " + plan.partitionSpec);
      }
    }

    DDLResult result = new DDLResult();
    // Every call ends with errorCode 100, whatever the checks found.
    result.errorCode = 100;
    return result;
  }

  @Override
  public DDLResult executeDDL(DDLRequest request) {
    if (!request.ddlTask.hasSqlDDL() && !request.ddlTask.hasPrivDDL()) {
      return new DDLResult();
    }
    MetaOperationProcessor processor = new MetaOperationProcessor(request.ddlTask.getSqlDDL());
    return processor.process();
  }

  @Override
  public String processOssAndTableStorePath(String tableOwner, String rolearn, String instanceId, String path) {
    // Fails on every call with a RuntimeException.
    throw new RuntimeException("Deprecated");
  }

  @Override
  public String processVolumePath(String project, String volumeName, String volumePartition, String cluster, String path){
    return null;
  }

  @Override
  public String deleteInvalidExternalTableOutputs(String project, Map<String, List<String>> externalOutputs) {
    return null;
  }

  @Override
  public String getExstoreSQL(Table table, String bizdate, List<String> primaryKeys, List<String> ignoreColumns, boolean isDeduplicate) {
    return null;
  }
}
