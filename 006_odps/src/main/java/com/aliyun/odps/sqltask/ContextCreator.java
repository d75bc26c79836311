/*
 * Builds task-info JSON text for running a SQL script by filling placeholders in a fixed template,
 * and create stores one such text in the Context singleton. The template's content field is an XML
 * document inside a JSON string, so both the script and the serialized settings are escaped before
 * insertion. When the caller omits them, the getTaskInfo overloads fill in a default project, a
 * freshly generated instance id and the shared defaultSettings map.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.sqltask.contract.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ContextCreator {
  /**
   * The four @@ markers are the only parts that vary; the script lands inside a CDATA section and
   * the settings inside a Value element.
   */
  static final String taskInfoTemplate = "{\n"
                                         + "    \"content\": \"<SQL><Name>console_query_task_1481862174218</Name><Config><Property><Name>settings</Name><Value>@@SETTINGS@@</Value></Property><Property><Name>guid</Name><Value>6892fc9e-cb9f-4a23-950e-c91835861cd4</Value></Property><Property><Name>uuid</Name><Value>07bc00f8-c9d6-4459-8ca2-21e6bc3ab050</Value></Property></Config><Query><![CDATA[@@SCRIPT@@]]></Query></SQL>\",\n"
                                         + "    \"curProject\": \"@@PROJECT@@\",\n"
                                         + "    \"instanceId\": \"@@INSTANCEID@@\",\n"
                                         + "    \"jobRunningCluster\": \"AT-ET2-DE3\",\n"
                                         + "    \"name\": \"console_query_task_1481862174218\",\n"
                                         + "    \"optional\": \"{\\n    \\\"MajorVersion\\\": \\\"default\\\",\\n    \\\"MinorVersion\\\": \\\"2016-12-15-17-21-49-7965\\\",\\n    \\\"RequiredClusterFeatures\\\": \\\"default\\\",\\n    \\\"acl\\\": \\\"{\\\\n    \\\\\\\"acs:CurrentTime\\\\\\\": \\\\\\\"2016-12-16T04:22:54Z\\\\\\\",\\\\n    \\\\\\\"acs:SecureTransport\\\\\\\": \\\\\\\"false\\\\\\\",\\\\n    \\\\\\\"acs:SourceIp\\\\\\\": \\\\\\\"203.0.113.142\\\\\\\",\\\\n    \\\\\\\"acs:UserAgent\\\\\\\": \\\\\\\"JavaSDK Revision:b05add5 Version:0.25.0-SNAPSHOT JavaVersion:1.8.0_111 CLT(0.25.0-snapshot : 67a0805); Windows 7(203.0.113.101/devbox.example)\\\\\\\",\\\\n    \\\\\\\"odps:CurrentProject\\\\\\\": \\\\\\\"sample_workspace\\\\\\\",\\\\n    \\\\\\\"odps:HttpRequestId\\\\\\\": \\\\\\\"58536C1EBD7DA825D900980A\\\\\\\",\\\\n    \\\\\\\"odps:InstanceId\\\\\\\": \\\\\\\"20161216042254296gpddnebq2\\\\\\\",\\\\n    \\\\\\\"odps:TaskName\\\\\\\": \\\\\\\"console_query_task_1481862174218\\\\\\\"}\\\",\\n    \\\"priority\\\": \\\"9\\\",\\n    \\\"signature\\\": \\\"SIGNATURE_PLACEHOLDER\\\",\\n    \\\"task_index\\\": \\\"0\\\"}\",\n"
                                         + "    \"reRunReason\": \"\",\n"
                                         + "    \"taskStatus\": 2,\n"
                                         + "    \"user\": \"1000000000000001\"}";

  /**
   * A context JSON document whose aclstring value is itself a JSON object written out as an
   * escaped string.
   */
  public static final String context
          = "{\n"
            + "\"scratchDir\": \"./alsario/TempRoot/\",\n"
            + "\"taskId\": \"sample_workspace_20160722095302781gkyczqx_SQL_0_0\",\n"
            + "\"user\": \"1000000000000001\","
            + "\"aclstring\": \""
            + "{      \\\"acs:CurrentTime\\\": \\\"2016-09-07T10:08:36Z\\\",      "
            + "\\\"acs:SecureTransport\\\": \\\"false\\\",      "
            + "\\\"acs:SourceIp\\\": \\\"203.0.113.129\\\",      "
            + "\\\"acs:UserAgent\\\": \\\"JavaSDK Revision:cc4e193            Version:0.21.2 "
            + "JavaVersion:1.8.0_91 CLT(0.21.0 : 18fe15d); Windows "
            + "7(203.0.113.28/devbox.example)\\\",      "
            + "\\\"odps:CurrentProject\\\": \\\"sample_workspace\\\",      "
            + "\\\"odps:HttpRequestId\\\": \\\"57CFE724BD7DA8DD1902CD13\\\",      "
            + "\\\"odps:InstanceId\\\":               \\\"20160907100836183gaqp6ez\\\",      "
            + "\\\"odps:TaskName\\\": \\\"console_query_task_1473242915984\\\"}\","
            + "\"clustername\": \"clustername\","
            + "\"tmpDirPrefix\": \"tmpDirPrefix\"}";

  /**
   * Goes through the one-argument getTaskInfo, so the text uses project test_project, a new
   * instance id and defaultSettings.
   */
  public static void create() {
    String taskInfo = getTaskInfo("select * from dual");
    Context.getInstance().setTaskInfo(taskInfo);
  }

  /**
   * Shared, mutable map used by every overload that takes no settings, so entries added here by
   * any caller affect later task infos.
   */
  static Map<String, String> defaultSettings = new HashMap<String, String>();
  static {
    defaultSettings.put("odps.sql.sqltask.odps2", "true");
    defaultSettings.put("odps.sql.select.output.format", "HumanReadable");
    defaultSettings.put("odps.sql.planner.parser.odps2", "true");
    defaultSettings.put("odps.sql.runtime.mode", "EXECUTIONENGINE");
    defaultSettings.put("odps.sql.sqltask.pytojava", "true");
    defaultSettings.put("odps.compiler.output.format", "lot,pot");
    defaultSettings.put("odps.sql.preparse.odps2", "lot");
    defaultSettings.put("odps.compiler.warning.disable", "false");
    defaultSettings.put("odps.idata.useragent", "CLT(0.25.0-snapshot : 67a0805); Windows 7(203.0.113.101/devbox.example)");
    defaultSettings.put("odps.compiler.playback", "true");
    defaultSettings.put("odps.sql.planner.mode", "lot");
  }

  /**
   * Formats the current time with this pattern and appends a fixed seven-letter suffix, so two
   * calls within the same millisecond yield the same id.
   */
  public static String generateInstanceId() {
    StringBuilder ret = new StringBuilder();
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddhhmmssSSS");
    ret.append(format.format(new Date()));
    ret.append("aaaaaaa");
    return ret.toString();
  }

  public static String getTaskInfo(String sql) {
    return getTaskInfo(sql, "test_project");
  }

  public static String getTaskInfo(String sql, String project) {
    return getTaskInfo(sql, project, generateInstanceId(), defaultSettings);
  }

  public static String getTaskInfo(String sql, String project, String instanceId) {
    return getTaskInfo(sql, project, instanceId, defaultSettings);
  }

  public static String getTaskInfo(String sql, String project, String instanceId, Map<String,
          String> sessionSettings) {
    // Backslashes are doubled before quotes are escaped; otherwise the backslash added for each
    // quote would be doubled again. For example, a\"b becomes a\\\"b, which decodes back to a\"b.
    sql = sql.replace("\\", "\\\\").replace("\"", "\\\"");
    return taskInfoTemplate.replace("@@SCRIPT@@", sql)
            .replace("@@INSTANCEID@@", instanceId)
            .replace("@@PROJECT@@", project)
            .replace("@@SETTINGS@@", getSettingsStr(sessionSettings));
  }

  /**
   * Serializes the map to JSON and escapes its quotes so the object can sit inside the content
   * string; for example, {"k":"v"} becomes {\"k\":\"v\"}.
   */
  static String getSettingsStr(Map<String, String> settings) {
    return JsonHelper.create().toJson(settings).replace("\"", "\\\"");
  }
}
