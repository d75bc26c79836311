/*
 * Runs a DDL statement without submitting a job. It fills settings from the context and global
 * flags, compiles the query, and executes the DDL plan through the metadata client, leaving a
 * result string and a status for getQueryResult. executeDDL chooses one outcome in order: a result
 * already produced by compile, a JSON plan in planning-only mode, a Base64 plan for privilege DDL
 * when plan-only output is requested, or the catalog call.
 */
package com.aliyun.odps.sqltask.task;

import alsario.odps.ddltask.Ddltask;

import com.aliyun.odps.compiler.DataTask;
import com.aliyun.odps.compiler.DdlExecutionPlan;
import com.aliyun.odps.compiler.ExecutionPlan;
import com.aliyun.odps.compiler.ExecutionResult;
import com.aliyun.odps.compiler.OdpsDataTask;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.contract.CompileResult;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.ContextHelper;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.aliyun.odps.sqltask.dependency.MetaDataClient;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Map;
import java.util.Objects;

public class DDLTask extends SqlTaskBase {
  /**
   * Starts as QUERY_DDL and is overwritten by whichever executeDDL branch returns.
   */
  private QueryResult.EQueryStatus queryStatus;
  /**
   * Null until executeDDL sets it, so getQueryResult before that wraps null.
   */
  private String ddlResultStr;

  public DDLTask() {
    queryStatus = QueryResult.EQueryStatus.QUERY_DDL;
  }

  @Override
  public boolean needSubmitJob() {
    return false;
  }

  @Override
  public void handleInternal(SqlTaskRequest request) {
    logger.logInfo("DDLTask.handleInternal() Request : %s", (new Gson()).toJson(request));

    // Runs before compile, so these entries are already in the final settings when the plan is
    // built.
    fillSettings(request);

    CompileResult plan = compile(request);

    processCompilerResult(context, plan);

    executeDDL(plan);

    logger.logInfo("End executeDDL");
  }

  /**
   * Static; it reads the Context singleton and puts entries into the map returned by
   * getFinalSettings, overwriting any existing values under the same keys.
   */
  public static void fillSettings(SqlTaskRequest request) {
    Context context = Context.getInstance();
    Map<String, String> settings = context.getSettingsManager().getFinalSettings();
    settings.put("com.aliyun.odps.request.condition.parameters", context.getAclString());
    settings.put("com.aliyun.odps.user.name", context.getUser());
    // This is a literal string value; nothing here calls it.
    settings.put("alsario.odps.sql.hive.exec.scratchdir", "GetFuxiJobTempRoot()");
    settings.put("odps.default.project", context.getProjectName());
    settings.put("odps.task.id", context.getTaskId());
    settings.put("odps.cluster.name", context.getClusterName());
    settings.put("odps.sql.query", request.query);

    // Host and key values are copied as-is from global flags under fixed setting names.
    GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
    settings.put("odps.sts.host", globalFlag.getStringValue("odps_sts_token_mgr_server_odps_sts_token_fetch_uri"));
    settings.put("odps.sts.id", globalFlag.getStringValue("odps_sts_token_mgr_server_odps_ram_access_key_id"));
    settings.put("odps.sts.key", globalFlag.getStringValue("odps_sts_token_mgr_server_odps_ram_access_key_secret"));
    settings.put("odps.ram.host", globalFlag.getStringValue("ram_host"));
    settings.put("odps.ram.id", globalFlag.getStringValue("ram_key_id"));
    settings.put("odps.ram.key", globalFlag.getStringValue("ram_key_secret"));
  }

  @Override
  public QueryResult getQueryResult() {
    return new QueryResult(ddlResultStr, queryStatus);
  }

  private void executeDDL(CompileResult plan) {
    // The sub-status is set before any plan checks, so it is set even when the checks below throw.
    ContextHelper.setSubStatusToNativeSqlTask(Context.getInstance(), 1260L);

    // A missing job plan or a non-DDL root task fails the task with an OdpsSqlTaskException.
    if (plan.jobPlan == null) {
      logger.logError("Null data task in Plan");
      throw new OdpsSqlTaskException("Null data task in Plan");
    }

    DataTask rootTask = plan.jobPlan.getRoot();
    if (!rootTask.isDdl()) {
      logger.logError("No ddl task in Plan");
      throw new OdpsSqlTaskException("No ddl task in Plan");
    }

    if (Context.getInstance().isLocalRun()) {
      // In local run, the serialized plan and a gv file of the root task are saved under the
      // instance id. The cast assumes the root task is an OdpsDataTask.
      LocalRunUtils.saveDataTask(Context.getInstance().getInstanceId(),
          plan.jobPlan.plan2ByteArray());
      LocalRunUtils.saveGvFile(Context.getInstance().getInstanceId(), (OdpsDataTask)rootTask);
    }

    ExecutionPlan physicalPlan = rootTask.getPhysicalPlan();
    // Compile may already have produced the answer. That result is returned directly with status
    // QUERY_DDL, and the catalog is never called.
    if (physicalPlan instanceof ExecutionResult) {
      ddlResultStr = ((ExecutionResult) physicalPlan).getResult();
      queryStatus = QueryResult.EQueryStatus.QUERY_DDL;
      return;
    }
    // Any other physical plan is assumed to be a DdlExecutionPlan, and its protobuf drives
    // everything below.
    DdlExecutionPlan ddlExePlan =
            (DdlExecutionPlan) physicalPlan;
    Ddltask.DDLTaskPB ddlTask = ddlExePlan.getData();

    // Planning-only returns a JSON plan description and does not contact the catalog.
    if (this.context.getSettingsManager().isPlanningOnly()) {
      SQLPlanRespsone sqlPlanRespsone = SQLPlanRespsone.fromDDLPlan(ddlTask);
      ddlResultStr = sqlPlanRespsone.toJson();
      queryStatus = QueryResult.EQueryStatus.QUERY_SQLPLAN;
      return;
    }

    // Privilege DDL: return the serialized plan only, without executing it
    if (ddlTask.hasPrivDDL() && Objects.equals(this.context.getSettingsManager().get("odps.sql.sqltask.output.planonly"), "true")) {
        logger.logInfo("DDLTask will output pb plan only");
        // Standard Base64 of the protobuf bytes, so the caller can decode it back into a
        // DDLTaskPB.
        ddlResultStr = Base64.getEncoder().encodeToString(ddlTask.toByteArray());
        queryStatus = QueryResult.EQueryStatus.QUERY_PRIVILEGE;
        return;
    }

    Context context = Context.getInstance();
    MetaDataClient client = context.getDependencyFactory().getMetaDataClient();
    // The request carries the DDL protobuf, the instance id, 0, the task id, user, project,
    // operation type and the original query. Reading operationType requires plan.sqlTaskRequest to
    // be set.
    MetaDataClient.DDLResult ddlResult = client.executeDDL(new MetaDataClient.DDLRequest(ddlTask,
        context.getInstanceId(), 0, context.getTaskId(), context.getUser(),
        context.getProjectName(), plan.sqlTaskRequest.operationType.toString(),
        plan.sqlTaskRequest.query));

    // Any non-zero code becomes an exception carrying the code and message, so the code below only
    // runs on 0.
    if (ddlResult.errorCode != 0) {
      throw new OdpsSqlTaskException("Catalog Service Failed, ErrorCode: " + ddlResult.errorCode
          + ", Error Message: " + ddlResult.errorMsg);
    }
    if (ddlTask.hasPrivDDL()) {
      // Because non-zero codes threw above, errorCode in this JSON is always "0".
      JsonObject ret = new JsonObject();
      ret.addProperty("errorCode", String.valueOf(ddlResult.errorCode));
      ret.addProperty("errorMsg", ddlResult.errorMsg);
      ret.addProperty("result", ddlResult.result);
      ddlResultStr = new Gson().toJson(ret);
    } else {
      // Non-privilege DDL returns the catalog's result string unchanged.
      ddlResultStr = ddlResult.result;
    }
    logger.info("executeDDL done", String.valueOf(ddlResult.errorCode));
  }

  @Override
  public String getTaskType() {
    return "DDL";
  }
}
