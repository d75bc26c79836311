/*
 * Wraps another MetaDataClient for one table and business date, turning DDL plans into a single
 * exstore DDL request. Merge plans and most other calls pass straight to the wrapped client. The
 * protobuf executeDDL overload throws UnsupportedOperationException, and
 * processOssAndTableStorePath throws a RuntimeException. Besides the constructor's values, it
 * reads instance, task, user and project from the shared context on each call.
 */
package com.aliyun.odps.sqltask.dependency;

import alsario.odps.DDLProtos;
import alsario.odps.ddltask.Ddltask;

import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.metadata.client.CatalogClient;
import com.aliyun.odps.metadata.common.QueryInfo;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

public class ExstoreMetaDataClient implements MetaDataClient {

  private final MetaDataClient defaultMetaDataClient;
  private CatalogClient catalog;
  private SqlTaskRequest sqlTaskRequest;
  private String bizDate;
  private String tableName;

  private String projectName;

  public ExstoreMetaDataClient(MetaDataClient defaultMetaDataClient,  String bizDate, String projectName, String tableName) {
    this.defaultMetaDataClient = defaultMetaDataClient;
    this.bizDate = bizDate;
    this.tableName = tableName;
    this.projectName = projectName;
  }

  @Override
  public DDLResult executeDDL(Ddltask.DDLTaskPB DDLMessage, SqlTaskRequest sqlTaskRequest) {
    throw new UnsupportedOperationException();
  }

  /**
   * True as soon as any plan parses to a JSON object whose isMergeFile is the boolean true.
   * {"isMergeFile":true} matches, while "true" as a string, a missing key or a non-object plan do
   * not. An empty list gives false.
   */
  private boolean isMergePlan(List<String> ddlPlans) {
    for (String ddlPlan : ddlPlans) {
      JsonParser jsonParser = new JsonParser();
      com.google.gson.JsonElement json = jsonParser.parse(ddlPlan);
      if (json.isJsonObject()
              && json.getAsJsonObject().has("isMergeFile")) {
        JsonElement isMergeFile = json.getAsJsonObject().get("isMergeFile");
        if (isMergeFile.isJsonPrimitive()) {
          JsonPrimitive asJsonPrimitive = isMergeFile.getAsJsonPrimitive();
          if (asJsonPrimitive.isBoolean()
                  && asJsonPrimitive.getAsBoolean()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public DDLResult executeDDLPlan(String taskName, String owner, String project, List<String> ddlPlans) {
    // Merge plans skip the exstore wrapping and go to the wrapped client unchanged.
    if (isMergePlan(ddlPlans)) {
      return defaultMetaDataClient.executeDDLPlan(taskName, owner, project, ddlPlans);
    }

    final Context context = Context.getInstance();
    // All plans go as data sink plans in one DoExstoreAction, tagged with the constructor's biz
    // date, project and table, with the table flag requested. The taskName, owner and project
    // arguments are not used on this path.
    Ddltask.DDLTaskPB pb =
        Ddltask.DDLTaskPB.newBuilder()
            .setSqlDDL(
                Ddltask.SqlDDL.newBuilder()
                    .setDoExstoreAction(
                        DDLProtos.DoExstoreAction.newBuilder()
                            .addAllDataSinkPlan(ddlPlans)
                            .setBizdate(bizDate)
                            .setProject(projectName)
                            .setTableName(tableName).setNeedSetTblFlag(true)
                            .setType(DDLProtos.DoExstoreAction.OpType.DO_EXSTORE_ACTION)
                            .build()
                    )
                    .build())
            .build();

    // Instance, task, user and project come from the shared context, not from the arguments, and
    // the request is typed as EXSTORE.
    DDLResult result = defaultMetaDataClient.executeDDL(
      new DDLRequest(
        pb, context.getInstanceId(),0, context.getTaskId(),
          context.getUser(), context.getProjectName(), QueryInfo.QueryType.EXSTORE.toString(), "exstore"
      )
    );
    // A zero error code is replaced by 100 before returning; any other code reaches the caller
    // unchanged.
    if (result.errorCode == 0) {
      result.errorCode = 100;
    }
    return result;
  }

  @Override
  public DDLResult executeDDL(DDLRequest request) {
    return defaultMetaDataClient.executeDDL(request);
  }

  @Override
  public String processOssAndTableStorePath(
      String tableOwner, String rolearn, String instanceId, String path) {
    throw new RuntimeException("Deprecated");
  }

  @Override
  public String processVolumePath(String projectName, String volumeName, String volumePartition,
                                  String table, String location) {
    return defaultMetaDataClient.processVolumePath(projectName, volumeName, volumePartition,
                                                   table, location);
  }

  @Override
  public String deleteInvalidExternalTableOutputs(String currentUser,
                                                  Map<String, List<String>> outputs) {
    return defaultMetaDataClient.deleteInvalidExternalTableOutputs(currentUser, outputs);
  }

  @Override
  public String getExstoreSQL(com.aliyun.odps.compiler.meta.Table newTableT, String biz,
                              List<String> columns, List<String> oldColumns, boolean isExstore2Table) {
    return defaultMetaDataClient.getExstoreSQL(newTableT, biz, columns, oldColumns, isExstore2Table);
  }
}
