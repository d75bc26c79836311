/*
 * Handles history-based plans that are stored per SQL signature: whether one is still fresh,
 * merging its GlobalConfig into current settings, and fetching it. Freshness comes from the plan's
 * CreateTime and a lifecycle in days, taken from a setting, then from the plan, then from a
 * default of 14. A missing field or any error counts as valid. Fetching derives a signature from
 * the SQL, records it in the settings manager, adds a suffix chosen by the plan key, and looks the
 * plan up in a chosen project.
 */
package com.aliyun.odps.sqltask.task;

import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.SQLTaskTimezoneUtil;
import com.aliyun.odps.sqltask.SettingsManager;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class HBOHelper {

  /**
   * Plan key whose lookups use a signature ending in ".version".
   */
  final static String ODPS_HBO_PLAN_MAJOR_VERSION = "odps.optimizer.hbo.plan.major.version";

  /**
   * Parses CreateTime as yyyyMMdd in the given timezone and compares its age, in whole seconds,
   * with a limit of lifeCycle + 1 days. An unparsable date is logged and treated as valid.
   */
  public static boolean isHBOPlanValid(String createTimeStr, int lifeCycle, String timezoneName,long currentTime, Logger logger) {
    TimeZone timeZone = TimeZone.getTimeZone(timezoneName);
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    dateFormat.setTimeZone(timeZone);
    Date createDate;
    try {
      createDate = dateFormat.parse(createTimeStr);
    } catch (ParseException e) {
      logger.logWarning("Parse create time in hbo plan failed " + createTimeStr);
      return true;
    }
    // Checked after parsing, so a bad date is still logged when the lifecycle is negative; a
    // negative lifecycle never expires.
    if (lifeCycle < 0) {
      return true;
    }

    // Example: lifeCycle 14 gives 15 × 86400 = 1,296,000 seconds. A plan dated midnight of day D
    // stays valid until just before midnight of D+15.
    return (currentTime - createDate.getTime()) / 1000 < (lifeCycle + 1) * 24L * 3600;

  }

  /**
   * The setting wins over the plan's LifeCycle field, which wins over 14. A non-numeric setting
   * makes parseInt throw, which the caller turns into "valid".
   */
  static int getLifeCycle(JsonObject hboPlan, SettingsManager settingsManager) {
    String lifeCycleStr = settingsManager.get("odps.optimizer.hbo.plan.lifecycle");
    int lifeCycle;
    if (lifeCycleStr != null) {
      lifeCycle = Integer.parseInt(lifeCycleStr);
    } else if (hboPlan.has("LifeCycle")) {
      lifeCycle = hboPlan.get("LifeCycle").getAsInt();
    } else {
      lifeCycle = 14;
    }
    return lifeCycle;
  }

  /**
   * Returns false only when CreateTime is present, parses, and the plan's age reaches the limit. A
   * missing CreateTime or any exception keeps the plan valid.
   */
  public static boolean isHBOPlanValid(JsonObject hboPlan, SettingsManager settingsManager, Logger logger) {
    if (hboPlan.has("CreateTime")) {
      try {
        String createTimeStr = hboPlan.get("CreateTime").getAsString();
        int lifeCycle = getLifeCycle(hboPlan, settingsManager);
        return isHBOPlanValid(createTimeStr, lifeCycle, SQLTaskTimezoneUtil.getTimezoneOrSetDefaultValue(settingsManager.getFinalSettings()), System.currentTimeMillis(), logger);
      } catch (Exception t) {
        logger.warning("Compute HBO expire time encounter Exception", OdpsSqlTaskException.debugString(t));
        return true;
      }
    }
    return true;
  }

  // 专门用于从历史计划中抽取global config
  static void getSettingFromHBOPlan(JsonObject hboPlanMap, SettingsManager settingsManager, Logger logger) {
    if (hboPlanMap.has("GlobalConfig")) {
      JsonObject hboConfMap = hboPlanMap.get("GlobalConfig").getAsJsonObject();
      for (Map.Entry<String, JsonElement> it : hboConfMap.entrySet()) {
        String value = null;
        try {
          // Non-primitive values make getAsString throw; such values are logged and then skipped
          // along with null or empty ones.
          value = it.getValue().getAsString();
        } catch (Exception t) {
          logger.warning("Get settings from HBO plan encounter cast exception " + OdpsSqlTaskException.debugString(t));
        }
        if (value == null || value.isEmpty()) {
          continue;
        }
        // 不允许清理之前加上的设置
        boolean notAllowed = Objects.equals(it.getKey(), "odps.sql.runtime.mode") ||
            (Objects.equals(it.getKey(), "odps.sql.planner.mode") && !Objects.equals(ProjectMetaUtil.toUpperCaseString(value), "SQL")) ||
            (Objects.equals(it.getKey(), "odps.service.mode") && !Objects.equals(ProjectMetaUtil.toUpperCaseString(value), "OFF"));
        // runtime.mode is never taken from the plan. planner.mode is taken only when it
        // upper-cases to SQL, and service.mode only when it upper-cases to OFF. Every other key
        // overwrites the current value.
        if (!notAllowed) {
          logger.logInfo("MergeHBOSettings overwrite " + it.getKey() + ":" + value);
          settingsManager.set(it.getKey(), value);
        }
      }
    }
  }

  public static String getHBOSignature(String sql, boolean usingNewSign) {
    return SignatureGenerator.genHBOSignature(sql, true, usingNewSign);
  }

  /**
   * True only when the MR run mode is "sql" or "hybrid" and the text starts with the mr2sql_mapper
   * temporary-function prefix; such SQL gets its own signature generator.
   */
  private static Boolean convertFromMRTask(Context context, String sql) {
    String s = context.getSettingsManager().get("odps.mr.run.mode");
    return (Objects.equals("sql", s) || Objects.equals("hybrid", s)) &&
        sql.startsWith("create temporary function mr2sql_mapper");
  }

  /**
   * Returns the stored plan text, or null when signature generation yields null, throws, or no
   * plan is stored for the signature.
   */
  static String getHBOPlanFromOTS(String sql, String planKey, Logger logger) {
    String signature;
    Context context = Context.getInstance();
    try {
      if (convertFromMRTask(context, sql)) {
        signature = SignatureGenerator.genHBOSignatureForMRSql(sql, true);
      } else {
        signature = getHBOSignature(sql, Objects.equals("true",
                context.getSettingsManager().get("odps.optimizer.hbo.enable.new.signature")));
      }
      if (signature == null) {
        return null;
      }
      // The bare signature is stored here and in odps.sql.signature before any suffix is added,
      // while the lookup below uses the suffixed form.
      context.getSettingsManager().setHboSignature(signature);
    } catch (Exception e) {
      logger.logWarning("GenMD5Str encounter ExceptionBase: %s", OdpsSqlTaskException.getStackTraceString(e));
      return null;
    }
    context.getSettingsManager().set("odps.sql.signature", signature);
    // The v2 key gets ".online" when service mode is set to something other than "off" and online
    // jobs are enabled, otherwise ".v2". The major-version key gets ".version", and any other key
    // leaves the signature unchanged.
    if (Objects.equals(planKey, "odps.optimizer.hbo.plan.v2")) {
      String val = context.getSettingsManager().get("odps.service.mode");
      String tempSign = signature;
      if (val != null && !"off".equals(val) &&
              "true".equals(context.getSettingsManager().get("odps.optimizer.hbo.enable.online.job"))) {
        tempSign += ".online";
      } else {
        tempSign += ".v2";
      }
      signature = tempSign;
    } else if (Objects.equals(planKey, ODPS_HBO_PLAN_MAJOR_VERSION)) {
      signature += ".version";
    }
    String useOriginalProject = context.getSettingsManager().get("odps.optimizer.hbo.use.original.project");
    String projectName = context.getSettingsManager().get("e4b889e593a5e8afb7e59083e9a5ad21");
    // The project from the preceding setting is used unless use.original.project is "false" or
    // that setting is absent; in either of those cases the current project is used.
    if ("false".equals(useOriginalProject) || projectName == null) {
      projectName = Context.getInstance().getProjectName();
    }

    HboPlan hboPlan = context.getOdps().getProjects().get(projectName).getHboPlan(signature);
    logger.logInfo("InstanceId:" + context.getInstanceId() + " Signature: " + signature + " Using auto-generated hbo plan: " +
            (hboPlan == null ? null : hboPlan.getPlan()));
    return hboPlan == null ? null : hboPlan.getPlan();

  }

  /**
   * Public fields whose names match, by capitalization, the keys read from plan JSON above.
   */
  public static class HBOPlanBase {
    public int CreateTime;
  }

  public static class MajorVersionHBOPlan extends HBOPlanBase {
    public String InstanceId;
    public Map<String, String> Config;
  }

}
