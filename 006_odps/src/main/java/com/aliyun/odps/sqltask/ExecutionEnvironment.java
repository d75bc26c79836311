/*
 * Carries per-task execution settings: task id, scratch directory, temp-dir prefix, native handles
 * and mode. It is built either from its two-argument constructor or from a JSON object.
 */
package com.aliyun.odps.sqltask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ExecutionEnvironment {
  public String taskId;
  public String scratchDir;
  public String tmpDirPrefix = "";
  public long taskPtr = 0;
  public long taskResourceHelperPtr = 0;
  public String fuxiJobUser = "Odps";
  public String sqlTaskMode = "";

  public ExecutionEnvironment(String taskId, String scratchDir) {
    this.taskId = taskId;
    this.scratchDir = scratchDir;
  }

  private ExecutionEnvironment() {

  }

  /**
   * Throws OdpsSqlTaskException when the text is not a JSON object. taskPtr, taskResourceHelperPtr
   * and sqlTaskMode fall back to defaults when absent. taskId, scratchDir and tmpDirPrefix are
   * read with no default, which replaces the field initialiser. fuxiJobUser is not read and keeps
   * its initial value.
   */
  public static ExecutionEnvironment fromJson(String executionEnvironment) {
    ExecutionEnvironment res = new ExecutionEnvironment();
    JsonParser parser = new JsonParser();
    JsonElement element = parser.parse(executionEnvironment);
    if (!element.isJsonObject()) {
      throw new OdpsSqlTaskException("Invalid Context" + executionEnvironment);
    }
    JsonObject obj = element.getAsJsonObject();
    res.taskId = JsonHelper.getFieldByName(obj, "taskId");
    res.scratchDir = JsonHelper.getFieldByName(obj, "scratchDir");
    res.tmpDirPrefix = JsonHelper.getFieldByName(obj, "tmpDirPrefix");
    // A non-numeric value makes parseLong throw NumberFormatException.
    res.taskPtr = Long.parseLong(JsonHelper.getFieldByName(obj, "taskPtr", "0"));
    res.taskResourceHelperPtr = Long.parseLong(JsonHelper.getFieldByName(obj, "taskResourceHelperPtr", "0"));
    res.sqlTaskMode = JsonHelper.getFieldByName(obj, "sqlTaskMode", "");
    return res;
  }
}
