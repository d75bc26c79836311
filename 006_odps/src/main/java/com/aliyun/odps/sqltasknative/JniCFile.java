/*
 * File operations done in native code. Requests are serialized to JSON with JsonHelper and passed
 * to SqlTaskUtilJniWrapper. The JSON replies are parsed back into a Gson array or a MergePlan,
 * while record counts go straight through by path.
 */
package com.aliyun.odps.sqltasknative;

import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.dependency.CFile;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.operation.JobPlanOperation;
import com.aliyun.odps.sqltask.operation.action.MergeAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

public class JniCFile implements CFile {
  /**
   * This is read from the provider's factory whenever an instance is created, so that factory must
   * be set up before construction.
   */
  Logger logger = DependencyProvider.getDependencyFactory().getLogger();

  @Override
  public JsonArray fetchSelectDescResult(JobPlanOperation.SelectDesc selectDesc, boolean needDeleteAfterRead) {
    final String jsonStr = SqlTaskUtilJniWrapper.fetchSelectDescResult(
        JsonHelper.create().toJson(selectDesc),
        needDeleteAfterRead);
    JsonParser parser = new JsonParser();
    // The native reply must be a JSON array; any other top-level value makes getAsJsonArray throw
    // IllegalStateException.
    return parser.parse(jsonStr).getAsJsonArray();
  }

  @Override
  public MergePlan generateMergePlan(MergeAction mergeAction) {
    String plan = SqlTaskUtilJniWrapper.generateMergePlan(JsonHelper.create().toJson(mergeAction));
    // The raw plan string is logged before parsing, so a reply that fails to parse still shows up
    // in the log.
    logger.logInfo("Merge Plan string is : %s", plan);
    return JsonHelper.create().fromJson(plan, MergePlan.class);
  }

  @Override
  public long getRecordCount(String filePath) {
    return SqlTaskUtilJniWrapper.getCFileRecordCount(filePath);
  }

}
