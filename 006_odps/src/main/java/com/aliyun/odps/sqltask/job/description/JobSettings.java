/*
 * Turns a job's raw string settings into typed lookups, per-task resource sizes and a map of
 * runtime flags for the execution engine. The constructor stores the caller's settings map and
 * writes into it, then fixes the online mode and temp-file shuffle choice. init() must run next:
 * it reads the current project from a JSON settings value, builds the history-based explode plan,
 * and then fills the flag map through a fixed series of add*Flag helpers. Setters such as
 * setOnline, setSubprocess and setDag20 only rewrite the settings map, so flags built earlier by
 * init() keep the values read at that time. parseHboPlan fills a separate history plan, and
 * getJobHisTime and getTaskHisTime read from it.
 */
package com.aliyun.odps.sqltask.job.description;

import com.aliyun.odps.lot.cbo.converter.pot.handler.hbo.HBOPlanParser;
import com.aliyun.odps.lot.cbo.converter.pot.handler.hbo.HBOTaskPlan;
import com.aliyun.odps.sqltask.OdpsDag2Exception;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings(value = {"static-access", "deprecation"})
public class JobSettings {
  // The caller's map, held by reference: the constructor and setters put into it, so it must
  // accept put, and the caller sees every change.
  private Map<String, String> settings;

  // Flags keyed by path-like names such as "/GlobalFlag/..." or "/SetEnv/...", plus a few keys
  // with no prefix. Values are mixed String, Boolean, Integer, Long and Double objects. A
  // LinkedHashMap keeps first-insertion order, and a key put again keeps its place but takes the
  // new value.
  private Map<String, Object> flags = new LinkedHashMap<>();

  // Starts empty so getExplodePlan() and hasHboPlan never see null; genExplodePlan replaces it
  // only when the HBO plan is marked applied.
  private ExplodePlan explodePlan = new ExplodePlan();

  private String jobId = null;

  // Stays null until parseHboPlan finds the v2 plan setting; the history-time getters return -1
  // while it is null.
  HBOTaskPlan hboPlan = null;

  // Transient, so it is left out of any Java serialization of this object; it is used here only
  // for the instance id in log lines.
  protected transient Context context = Context.getInstance();

  private Logger logger = SqlTaskLogger.getLogger();

  // Empty until init() finds the project in the request condition JSON; initGlobalFlags copies it
  // into the project environment flag.
  String currProject = "";

  // Copied from odps.optimizer.hbo.plan.applied by genExplodePlan, so it is false until init()
  // runs.
  private boolean appliedHbo;

  private boolean isOnline = false;

  // Defaults to true when neither shuffle setting is present.
  private boolean useTempFileShuffle = true;

  // Prefix of the exception message in validateSettings, which adds a JSON object and the closing
  // "]".
  public static final String RERUN_KEY = "[RERUN_FOR_DAG2-";

  // Fields are set here but no flags are built; init() must be called before hasFlag,
  // getGlobalFlag or getAllFlags return anything.
  public JobSettings(Map<String, String> settings, String jobid) {
    this.settings = settings;
    this.jobId = jobid;
    // Written into the caller's map, so any earlier value for this key is replaced.
    this.settings.put("fs.default.name", "pangu://");
    List<String> vals = Arrays.asList("all", "only", "limited");
    // Lower-cased so "ALL", "Only" and "limited" all count as online; a missing key gives "off",
    // which is not in the list.
    String v = getStrOrDefaultVal("odps.service.mode","off").toLowerCase();
    isOnline = vals.contains(v);
    // The executionengine key wins when both are set. Boolean.valueOf is true only for "true" in
    // any case, so "yes" gives false.
    if (settings.containsKey("odps.sql.executionengine.use.tempfile.shuffle")) {
      this.useTempFileShuffle = Boolean.valueOf(
          settings.get("odps.sql.executionengine.use.tempfile.shuffle"));
    } else if (settings.containsKey("odps.sql.use.tempfile.shuffle")) {
      // The older key works the other way round: every value except "off" (any case) turns shuffle
      // on, e.g. "on" or "false" both give true.
      this.useTempFileShuffle =
          !settings.get("odps.sql.use.tempfile.shuffle").equalsIgnoreCase("off");
    }
  }

  // currProject must be parsed first, because initGlobalFlags reads it; genExplodePlan runs before
  // the flags but does not depend on them.
  public void init() {
    // format "{"odps:Sysid":"1","odps:EndPoint":"1","odps:Clusterid":"1","odps:CurrentProject":"project_auto_1607506295428334311309507"}"
    String acl = getStrOrDefaultVal("com.aliyun.odps.request.condition.parameters","");
    if (!acl.isEmpty()) {
      // Backslashes are removed so that escaped quotes in the stored value become plain JSON
      // quotes before Gson parses it.
      acl = acl.replace("\\", "");
      Gson gson = new Gson();
      JsonObject js = gson.fromJson(acl, JsonObject.class);
      // A JSON without the odps:CurrentProject member leaves currProject as the empty string.
      JsonElement val = js.get("odps:CurrentProject");
      if (val != null) {
        currProject = val.getAsString();
      }
    }

    genExplodePlan();
    initGlobalFlags();
  }

  boolean hasKey(String key) {
    return settings.containsKey(key);
  }

  boolean isOnline() {
    return this.isOnline;
  }

  // Only the off case writes a setting; turning online on changes the field alone, and flags
  // already built by init() are not rebuilt.
  void setOnline(boolean isOnline) {
    this.isOnline = isOnline;
    if (!isOnline) {
      settings.put("odps.service.mode", "off");
    }
  }

  boolean useTempFileShuffle() {
    return this.useTempFileShuffle;
  }

  public String getCurrProject() {
    return this.currProject;
  }

  // True only when the job id matches ignoring case and the task name is among the comma list HBO
  // set; with no HBO plan the set is empty, so the result is false.
  public boolean hasHboPlan(String jid, String taskName) {
    return jobId.equalsIgnoreCase(jid) && explodePlan != null
        && explodePlan.getTasksSetByHbo().contains(taskName);
  }

  // True only when the setting equals "v2" in any case; when it is missing the helper compares
  // "v2" with "v1" and returns false.
  public boolean isSLX() {
    return equalsIgnoreCase("odps.sql.executionengine.streamline.version", "v2", "v1");
  }

  // Missing key means "off" and so false; any stored value other than "off", such as "on", gives
  // true.
  public boolean isSubProcess() {
    return !equalsIgnoreCase("alsario.odps.sql.subprocess.mode", "off", "off");
  }

  public void setSubprocess(boolean isSub) {
    settings.put("alsario.odps.sql.subprocess.mode", isSub ? "on" : "off");
  }

  // Boolean.valueOf makes any value other than "true" in any case read as false.
  public boolean isHiveMode() {
    return Boolean.valueOf(settings.getOrDefault("odps.sql.hive.compatible", "false"));
  }

  public ExplodePlan getExplodePlan() {
    return explodePlan;
  }

  // When the key is missing the answer is whether val equals the given default, so callers choose
  // the result for that case; e.g. ("k","off","off") with no "k" gives true.
  boolean equalsIgnoreCase(String key, String val, String defaulVal) {
    if (!settings.containsKey(key)) {
      return val.equalsIgnoreCase(defaulVal);
    }
    return settings.get(key).equalsIgnoreCase(val);
  }

  // A positive user value wins, else the default; e.g. odps.sql.mapper.cpu=0 or unset gives 70,
  // unless the default key overrides it.
  public int getMapTaskCpu(String jobSn, String name) {
    int defaultVal = getIntOrDefaultVal("alsario.odps.sql.mapper.cpu.default", 70);
    int userVal = getIntOrDefaultVal("odps.sql.mapper.cpu", -1);
    return userVal <= 0 ? defaultVal : userVal;
  }

  // Same rule as the CPU getter: a positive odps.sql.mapper.memory wins, otherwise the default of
  // 1024 or its override.
  public int getMapTaskMem(String jobSn, String name) {
    int defaultVal = getIntOrDefaultVal("alsario.odps.sql.mapper.memory.default", 1024);
    int userVal = getIntOrDefaultVal("odps.sql.mapper.memory", -1);
    return userVal <= 0 ? defaultVal : userVal;
  }

  // A positive odps.sql.reducer.cpu wins; zero, negative or unset falls back to 80 or the default
  // key.
  public int getReduceTaskCpu(String jobSn, String name) {
    int defaultVal = getIntOrDefaultVal("alsario.odps.sql.reducer.cpu.default", 80);
    int userVal = getIntOrDefaultVal("odps.sql.reducer.cpu", -1);
    return userVal <= 0 ? defaultVal : userVal;
  }

  // A per-stage setting can replace the job-wide reducer memory before the default check; e.g. no
  // job-wide key, task "R2" and odps.stage.reducer.1.mem=4096 gives 4096.
  public int getReduceTaskMem(String jobSn, String name) {
    int defaultVal = getIntOrDefaultVal("alsario.odps.sql.reducer.memory.default", 1536);
    int userVal = getIntOrDefaultVal("odps.sql.reducer.memory", -1);
    // Overload with (String, int) arguments; it returns the stage value when one exists, otherwise
    // the value passed in.
    userVal = getReduceTaskMem(name, userVal);
    return userVal <= 0 ? defaultVal : userVal;
  }

  // Unlike the memory getter there is no fallback default here: with neither the job-wide nor a
  // stage key set, -1 is returned.
  public int getReduceInstCount(String jobSn, String name) {
    int ret = -1;
    String key = "odps.sql.reducer.instances";
    if (settings.containsKey(key)) {
      // Parsed without trimming, unlike getIntOrDefaultVal; a non-numeric value throws
      // NumberFormatException to the caller.
      ret = Integer.parseInt(settings.get(key));
    }
    // A matching odps.stage.reducer.N.num setting replaces the job-wide count.
    ret = getReduceInstCount(name, ret);
    return ret;
  }

  // A positive odps.sql.joiner.cpu wins, otherwise 90 or the default key.
  public int getJoinTaskCpu(String jobSn, String name) {
    int defaultVal = getIntOrDefaultVal("alsario.odps.sql.joiner.cpu.default", 90);
    int userVal = getIntOrDefaultVal("odps.sql.joiner.cpu", -1);
    return userVal <= 0 ? defaultVal : userVal;
  }

  // A positive odps.sql.joiner.memory wins, otherwise 2048 or the default key.
  public int getJoinTaskMem(String jobSn, String name) {
    int defaultVal = getIntOrDefaultVal("alsario.odps.sql.joiner.memory.default", 2048);
    int userVal = getIntOrDefaultVal("odps.sql.joiner.memory", -1);
    return userVal <= 0 ? defaultVal : userVal;
  }

  // Returns -1 when odps.sql.joiner.instances is unset; a zero or negative stored value is passed
  // back as it is.
  public int getJoinInstCount(String jobSn, String name) {
    int userVal = getIntOrDefaultVal("odps.sql.joiner.instances", -1);
    return userVal;
  }

  public boolean hasFlag(String key) {
    return flags.containsKey(key);
  }

  public Object getGlobalFlag(String key) {
    return flags.get(key);
  }

  // Returns the live map, so changes made by a caller go straight into this object's flags.
  public Map<String, Object> getAllFlags() {
    return this.flags;
  }

  // Throws when DAG 2.0 is on but the streamline version is not v2; in every other case it returns
  // without side effects.
  public void validateSettings() {
    boolean dag2 = isUsingDag20();
    boolean sleader = isSubProcess();
    Map<String, Boolean> mode = ImmutableMap.of("KEEP_SMODE", true, "DAG2", false);

    // Gson writes the ImmutableMap in insertion order as {"KEEP_SMODE":true,"DAG2":false}, and the
    // added "]" closes the bracket opened by RERUN_KEY.
    String val = new GsonBuilder().create().toJson(mode) + "]";
    if (dag2 && !isSLX()) {
      throw new OdpsDag2Exception(RERUN_KEY + val + ". Invaild dag2 mode without slx");
    }
  }

  // The legacy setting is read with parseBoolean, so any stored value other than "true", such as
  // "no", turns DAG 2.0 on; unset means off.
  public boolean isUsingDag20() {
    return !getBoolOrDefaultVal("odps.use.legacy.fuxi.jobmaster", true);
  }

  // Stored in reverse because the setting names the legacy job master: dag2=true writes "false".
  public void setDag20(boolean dag2) {
    settings.put("odps.use.legacy.fuxi.jobmaster", dag2 ? "false" : "true");
  }

  // Order matters: the helpers run first, then the prefix loop, then the timezone and memory quota
  // keys, so a later put of the same key replaces the earlier value.
  private void initGlobalFlags() {
    flags.put("/SetEnv/ODPS_INSTANCE_ID", getStrOrDefaultVal("odps.task.instance.name", ""));
    // An empty key is looked up, so the value is currProject unless the settings map has an entry
    // under the empty key.
    flags.put("/SetEnv/ODPS_PROJECT", getStrOrDefaultVal("", currProject));
    flags.put("/SetLimit/core", "unlimited");
    flags.put("/GlobalFlag/ServiceMode", getStrOrDefaultVal("odps.service.mode", "off"));

    addServiceFlag();
    addStreamlineFlag();
    addStorageFlag();
    addDebugFlag();
    addBackupFlag();
    addSandboxFlag();
    addUdfFlag();
    addGanjiangFlag();
    addRuntimeFlag();

    // Each setting under this prefix becomes a global flag with the prefix removed, e.g.
    // odps.sql.runtime.flag.Foo=1 gives "/GlobalFlag/Foo" = "1".
    String key = "odps.sql.runtime.flag.";
    for (Map.Entry<String, String> entry : settings.entrySet()) {
      String k = entry.getKey().toString();
      // The length check skips a key equal to the bare prefix, which would give a flag named
      // "/GlobalFlag/" with nothing after it.
      if (k.startsWith(key) && k.length() > key.length()) {
        flags.put("/GlobalFlag/" + k.substring(key.length()), entry.getValue().toString());
      }
    }

    // The timezone flag is always present, as an empty string when the setting is missing.
    String timeZone = getStrOrDefaultVal("odps.sql.timezone", "");
    flags.put("/GlobalFlag/odps_sql_TimeZone", timeZone);
    // The leading colon is added to the TZ value, e.g. "Asia/Shanghai" becomes ":Asia/Shanghai".
    if (!timeZone.isEmpty()) {
      flags.put("/SetEnv/TZ", ":" + timeZone);
    } else if (!getBoolOrDefaultVal("odps.sql.glibc.profiled", false)) {
      flags.put("/SetEnv/TZ", ":/etc/localtime");
    }
    // These engine keys are copied only when present, after the prefix loop, so they replace any
    // runtime-prefix flag of the same name.
    addFlagIfExists("odps.sql.executionengine.enable.mapjoin.distributed.cache",
        "executionengine_EnableMapjoinDistributedCache");
    addFlagIfExists("odps.sql.executionengine.cogroup.join", "executionengine_UseCogroupForJoin");
    addFlagIfExists("odps.sql.executionengine.memory.quota", "executionengine_MemoryQuota");
    addFlagIfExists("odps.sql.executionengine.memory.quota.dump.threshold",
        "executionengine_MemoryQuotaDumpThreshold");
    addFlagIfExists("odps.sql.executionengine.memory.quota.operator",
        "executionengine_MemoryQuotaOperator");
  }

  // Trims before parsing, so " 8 " gives 8; a present but non-numeric value throws
  // NumberFormatException rather than using the default.
  public int getIntOrDefaultVal(String key, int defaultVal) {
    if (settings.containsKey(key)) {
      return Integer.parseInt(settings.get(key).trim());
    }
    return defaultVal;
  }

  // Trims like the int reader; Long.valueOf throws NumberFormatException on a bad value.
  public long getLongOrDefaultVal(String key, long defaultVal) {
    if (settings.containsKey(key)) {
      return Long.valueOf(settings.get(key).trim());
    }
    return defaultVal;
  }

  // Not trimmed; parseBoolean is true only for "true" in any case, so " true" or "1" read as
  // false.
  public boolean getBoolOrDefaultVal(String key, boolean defaultVal) {
    if (settings.containsKey(key)) {
      return Boolean.parseBoolean(settings.get(key));
    }
    return defaultVal;
  }

  // A present value that Double.parseDouble cannot read throws NumberFormatException.
  public double getDoubleOrDefaultVal(String key, double defaultVal) {
    if (settings.containsKey(key)) {
      return Double.parseDouble(settings.get(key));
    }
    return defaultVal;
  }

  public String getStrOrDefaultVal(String key, String defaultVal) {
    if (settings.containsKey(key)) {
      return settings.get(key);
    }
    return defaultVal;
  }

  // Copies the raw string value under "/GlobalFlag/" plus the given name; nothing is written when
  // the key is missing, so an earlier flag of that name stays.
  private void addFlagIfExists(String key, String flag) {
    if (settings.containsKey(key)) {
      flags.put("/GlobalFlag/" + flag, settings.get(key));
    }
  }

  public boolean isAppliedHbo() {
    return appliedHbo;
  }

  // Fills explodePlan only when the applied setting is true; otherwise the empty plan from field
  // setup stays and only a log line is written.
  private void genExplodePlan() {
    appliedHbo = getBoolOrDefaultVal("odps.optimizer.hbo.plan.applied", false);

    if (!appliedHbo) {
      logger.info("hbo plan is disable for " + context.getInstanceId());
      return;
    }

    // A fresh plan drops anything held before, so repeated init() calls do not add task names
    // twice.
    explodePlan = new ExplodePlan();
    // Expected as a JSON object of names to integers, e.g. {"j1":3}; an empty string skips
    // history.
    String historyStr = settings.getOrDefault("odps.optimizer.hbo.history.instance.list", "");
    if (!historyStr.isEmpty()) {
      Map<String, Integer> history =
          new Gson().fromJson(historyStr, new TypeToken<Map<String, Integer>>() {
          }.getType());
      explodePlan.setHistory(history);
    }

    // The list is split on commas with no trimming, so "M1,R2" gives "M1" and "R2" but "M1, R2"
    // gives " R2", which hasHboPlan will not match.
    if (settings.containsKey("odps.optimizer.tasks.instance.set.by.hbo")) {
      explodePlan.addTaskSetByHbo(
          Arrays.asList((settings.get("odps.optimizer.tasks.instance.set.by.hbo")).split(",")));
      logger.info("apply hbo plan for " + context.getInstanceId());
    }

    // Integer.valueOf and Double.valueOf below throw NumberFormatException on a bad value, which
    // stops init().
    if (settings.containsKey("odps.optimizer.hbo.max.reset.instance.count")) {
      explodePlan.setExplodeMaxInst(
          Integer.valueOf(settings.get("odps.optimizer.hbo.max.reset.instance.count")));
    }

    if (settings.containsKey("odps.optimizer.hbo.inputsize.explode.ratio")) {
      explodePlan.setRatioThreshold(
          Double.valueOf(settings.get("odps.optimizer.hbo.inputsize.explode.ratio")));
    }
  }

  // Looks up odps.stage.reducer.N.num for the task name, keeping ret when none applies.
  private int getReduceInstCount(String name, int ret) {
    return getStageValue(name, ret, "num");
  }

  private int getReduceTaskMem(String name, int ret) {
    return getStageValue(name, ret, "mem");
  }

  // Maps a reducer task name to a stage number and reads odps.stage.reducer.<N>.<type>; ret is
  // returned unchanged when the name does not fit or no such setting exists.
  private int getStageValue(String name, int ret, String type) {
    // Only names starting with "R" are reducers here; null, empty or e.g. "M1" keep ret.
    if (name == null || name.isEmpty() || !name.startsWith("R")) {
      return ret;
    }

    // find() looks for "R" then digits, so "R" alone or "Rx" has no match and keeps ret.
    java.util.regex.Pattern r = Pattern.compile("R(\\d+)_*");
    Matcher m = r.matcher(name);
    if (m.find()) {
      try {
        // The stage number is one less than the digits, e.g. "R5_2_3" gives 4, and "R3" gives 2.
        int stageNum = Integer.parseInt(m.group(1)) - 1;
        // Counts underscore-separated parts after the first: "R5_2_3" splits into three parts, so
        // parentNum is 2, and "R3" gives 0.
        int parentNum = name.split("\\_").length - 1;

        // Only names with two or more parts after the first are adjusted; for "R5_2_3", 4 > 2 so
        // stageNum becomes 2 and the key is odps.stage.reducer.2.<type>. A name such as "R2_1_3"
        // (1 not above 2) uses stage 1.
        if (parentNum > 1) {
          if (stageNum > parentNum) {
            stageNum -= parentNum;
          } else {
            stageNum = 1;
          }
        }
        // type is added to the format string itself, so it must not contain '%'; "num" or "mem"
        // gives e.g. odps.stage.reducer.2.num.
        String key = String.format("odps.stage.reducer.%d." + type, stageNum);
        if (settings.containsKey(key)) {
          ret = Integer.parseInt(settings.get(key));
        }
      } catch (NumberFormatException e) {
        e.printStackTrace();
      } catch (IndexOutOfBoundsException e) {
        e.printStackTrace();
      }
    }
    return ret;
  }

  // Without the v2 plan setting hboPlan stays as it was; the task names are copied into a new list
  // for the parser.
  public void parseHboPlan(Set<String> taskNames) {
    if (!settings.containsKey("odps.optimizer.hbo.plan.v2")) {
      return;
    }

    String str = settings.get("odps.optimizer.hbo.plan.v2");
    hboPlan = HBOPlanParser.parse(str, jobId, new ArrayList<>(taskNames));
  }

  // -1 means no history plan was parsed; otherwise the plan's value for this job id is returned as
  // is.
  public Integer getJobHisTime() {
    if (hboPlan != null) {
      return hboPlan.getJobRunningTime(jobId);
    }
    return -1;
  }

  // -1 when no history plan was parsed; otherwise the plan's running time for this job and task
  // name.
  public Integer getTaskHisTime(String tName) {
    if (hboPlan != null) {
      return hboPlan.getRunningTime(jobId, tName);
    }
    return -1;
  }

  // Copies the streamline settings that are present, then always sets the index-file copy counts
  // and two fixed streamline flags.
  private void addStreamlineFlag() {
    addFlagIfExists("odps.sql.executionengine.streamline.reader.total.buffer.size.min.threshold",
        "executionengine_ReaderTotalBufferSizeMinThreshold");

    addFlagIfExists("odps.sql.executionengine.streamline.reader.total.buffer.size.max.threshold",
        "executionengine_ReaderTotalBufferSizeMaxThreshold");

    addFlagIfExists("odps.sql.executionengine.streamline.writer.total.buffer.size.min.threshold",
        "executionengine_WriterTotalBufferSizeMinThreshold");

    addFlagIfExists("odps.sql.executionengine.streamline.writer.total.buffer.size.max.threshold",
        "executionengine_WriterTotalBufferSizeMaxThreshold");

    addFlagIfExists("odps.sql.executionengine.streamline.compress.buffer.size",
        "executionengine_UserDefinedCompressBufferSize");

    addFlagIfExists("odps.sql.executionengine.streamline.compress.codec",
        "executionengine_CompressCodec");

    addFlagIfExists("odps.sql.executionengine.streamline.version",
        "executionengine_StreamlineVersion");

    addFlagIfExists("odps.sql.executionengine.streamline.shuffle.reader.bufsize",
        "executionengine_StreamlineReaderStorageBufSize");

    addFlagIfExists("odps.sql.executionengine.streamline.sortblock.maxcount.in.memory",
        "executionengine_StreamlineSortBlockMaxCountInMem");

    addFlagIfExists("odps.sql.ecutionengine.streamline.sortblock.min.memsize",
        "executionengine_StreamlineSortBlockMinMemSize");

    addFlagIfExists("odps.sql.executionengine.streamline.sortblock.max.memsize",
        "executionengine_StreamlineSortBlockMaxMemSize");

    addFlagIfExists("odps.sql.executionengine.streamline.mergeblock.min.memsize",
        "executionengine_StreamlineMergeBlockMinMemSize");

    addFlagIfExists("odps.sql.ecutionengine.streamline.mergeblock.max.memsize",
        "executionengine_StreamlineMergeBlockMaxMemSize");

    addFlagIfExists("odps.sql.executionengine.streamline.merge.output.max.count",
        "executionengine_StreamlineMergeOutputMaxCount");

    addFlagIfExists("odps.sql.executionengine.streamline.dump.streambuf.size",
        "executionengine_StreamlineDumpPgstreamBufSize");

    addFlagIfExists("odps.sql.executionengine.streamline.start.dump.mem.ratio",
        "executionengine_StreamlineStartDumpMemRatio");

    addFlagIfExists("odps.sql.executionengine.streamline.dump.reader.use.extra.max.memsize",
        "executionengine_StreamlineExtraMaxMemSizeForDumpRead");

    addFlagIfExists("odps.sql.executionengine.streamline.reader.total.buffer.size.max.threshold",
        "executionengine_ReaderTotalBufferSizeMaxThreshold");

    addFlagIfExists("odps.sql.executionengine.streamline.reader.total.buffer.size.min.threshold",
        "executionengine_ReaderTotalBufferSizeMinThreshold");

    addFlagIfExists("odps.sql.executionengine.streamline.writer.total.buffer.size.max.threshold",
        "executionengine_WriterTotalBufferSizeMaxThreshold");

    addFlagIfExists("odps.sql.executionengine.streamline.writer.total.buffer.size.min.threshold",
        "executionengine_WriterTotalBufferSizeMinThreshold");

    addFlagIfExists("odps.sql.executionengine.enable.streamline.codegen",
        "executionengine_EnableCodegenStreamline");

    addFlagIfExists("odps.sql.executionengine.enable.streamlinewrite.compare.codegen",
        "executionengine_EnableCodegenStreamlineWriterCompare");

    addFlagIfExists("odps.sql.executionengine.enable.streamlinewrite.gendatarecord.codegen",
        "executionengine_EnableCodegenDataRecordGenerator");

    addFlagIfExists("odps.sql.executionengine.enable.streamlineread.compare.codegen",
        "executionengine_EnableCodegenStreamlineReaderCompare");

    addFlagIfExists("odps.sql.executionengine.enable.streamlineread.copydatarecord.codegen",
        "executionengine_EnableCodegenDataRecordCopyer");

    addFlagIfExists("odps.sql.executionengine.enable.streamline.compress.serialize.codegen",
        "executionengine_EnableCodegenStreamlineCompressSerializer");

    addFlagIfExists("odps.sql.executionengine.enable.streamline.sort.codegen",
        "executionengine_EnableCodegenStreamlineSort");

    addFlagIfExists("odps.sql.executionengine.enable.streamline.compress.deserialize.codegen",
        "executionengine_EnableCodegenStreamlineCompressDeserializer");

    addFlagIfExists("odps.sql.executionengine.enable.streamline.int.encoding",
        "executionengine_StreamlineEnableIntEncoding");

    // dynamic compression
    addFlagIfExists("odps.sql.executionengine.streamline.compression.instrument.count",
        "executionengine_CompressionInstrumentCount");

    addFlagIfExists("odps.sql.executionengine.streamline.compression.execution.count",
        "executionengine_CompressionExecutionCount");
    addFlagIfExists("odps.sql.executionengine.streamline.compression.give.up.threshold",
        "executionengine_CompressionGiveUpThreshold");
    // rowformat
    addFlagIfExists("odps.sql.executionengine.sorter.fieldcount.threshold.for.rowformat",
        "executionengine_SorterBlockValDataStoreRowFormatFieldCountThreshold");

    // shuffle reader overalloc
    addFlagIfExists("odps.sql.executionengine.streamline.reader.mem.overalloc.threshold",
        "executionengine_ShuffleReaderOverAllocMemoryThreshold");
    // shuffle reader resource
    addFlagIfExists("odps.sql.executionengine.streamline.reader.mem.overalloc.ratio",
        "executionengine_ShuffleReaderOverAllocMemoryRatio");

    // control idxfile copy count
    flags.put("/GlobalFlag/fuxi_streamline2_IdxFileMinCopy",
        getStrOrDefaultVal("odps.job.shuffle.mincopy", "2"));
    // Copy counts are stored as strings, default "2"; nothing checks that the minimum is not above
    // the maximum.
    flags.put("/GlobalFlag/fuxi_streamline2_IdxFileMaxCopy",
        getStrOrDefaultVal("odps.job.shuffle.maxcopy", "2"));
    flags.put("/GlobalFlag/fuxi_streamline2_EnablePrefetchForDumpReader", "true");
    // Stored as an Integer 204800, i.e. 200 * 1024.
    flags.put("/GlobalFlag/fuxi_streamline2_DefaultBlockCompressionSizeLimit", 200 * 1024);
  }

  // Always writes the CFile2 and ORC storage flags with their defaults, copies optional
  // compression and layout keys when present, and sets the intermediate compress flags to "true".
  private void addStorageFlag() {
    flags.put("/GlobalFlag/odps_storage_CFileUseZlibBestCompression",
        getBoolOrDefaultVal("odps.sql.cfile.best.compress.ratio", false));
    flags.put("/GlobalFlag/odps_storage_UseCFile2",
        getBoolOrDefaultVal("odps.sql.cfile2.enable", false));
    flags.put("/GlobalFlag/odps_storage_CFile2EnableStatistics",
        getBoolOrDefaultVal("odps.sql.cfile2.stats.enable", false));
    flags.put("/GlobalFlag/odps_storage_CFile2EnableLazyLoad",
        getBoolOrDefaultVal("odps.sql.cfile2.lazy.enable", false));
    // The setting is scaled by 1024 into the flag, e.g. the default 8192 becomes 8388608.
    flags.put("/GlobalFlag/odps_storage_CFile2MaxFieldSize",
        getLongOrDefaultVal("odps.sql.cfile2.field.maxsize", 8192L) * 1024L);
    // Scaled by 1024 twice, so the default 128 becomes 134217728.
    flags.put("/GlobalFlag/odps_storage_CFile2StripSize",
        getLongOrDefaultVal("odps.sql.cfile2.strip.size", 128) * 1024L * 1024L);
    // Scaled by 1024, so the default 256 becomes 262144.
    flags.put("/GlobalFlag/odps_storage_CFile2FileMapSize",
        getLongOrDefaultVal("odps.sql.cfile2.mmap.size", 256) * 1024L);
    flags.put("/GlobalFlag/odps_storage_CFile2RowStride",
        getLongOrDefaultVal("odps.sql.cfile2.index.stride", 10000L));
    flags.put("/GlobalFlag/odps_storage_CFile2MemProtected",
        getBoolOrDefaultVal("odps.sql.cfile2.mem.protected", false));
    flags.put("/GlobalFlag/odps_storage_CFile2PredicatePushdownFlag",
        getLongOrDefaultVal("odps.sql.cfile2.predicate.pushdown.flag", 0));
    flags.put("/GlobalFlag/odps_storage_CFile2ReadEnableIndexFlag",
        getBoolOrDefaultVal("odps.sql.cfile2.read.enable.index.flag", false));
    flags.put("/GlobalFlag/odps_storage_CFile2EnableAsyncPrefetch",
        getBoolOrDefaultVal("odps.sql.cfile2.async.prefetch.enable", true));
    flags.put("/GlobalFlag/odps_storage_CFile2WriteEnableIndexFlag",
        getBoolOrDefaultVal("odps.sql.cfile2.write.enable.index.flag", false));
    flags.put("/GlobalFlag/odps_storage_CFile2ReadEnableIndexFlag",
        getBoolOrDefaultVal("odps.sql.cfile2.read.enable.index.flag", false));

    // The sorted-key-range specific key wins; the shared read/write index key is used only without
    // it, and with neither the flag is absent.
    if (settings.containsKey("odps.sql.executionengine.enable.sorted.key.range")) {
      flags.put("/GlobalFlag/executionengine_EnableSortedKeyRange",
              Boolean.parseBoolean(settings.get("odps.sql.executionengine.enable.sorted.key.range")));
    } else if (settings.containsKey("odps.sql.cfile2.enable.read.write.index.flag")) {
      flags.put("/GlobalFlag/executionengine_EnableSortedKeyRange",
              Boolean.parseBoolean(settings.get("odps.sql.cfile2.enable.read.write.index.flag")));
    }

    // Stored as an Integer, default 1, while the page size below is a Long, default 1024.
    flags.put("/GlobalFlag/odps_storage_MetaFileVersion",
        getIntOrDefaultVal("odps.storage.meta.file.version", 1));
    flags.put("/GlobalFlag/odps_storage_CompressionPageSizeKb",
        getLongOrDefaultVal("odps.compression.pagesize", 1024L));

    addFlagIfExists("odps.compression.strategy.normal.compressor",
        "odps_storage_CompressionStrategyNormalCompressor");
    addFlagIfExists("odps.compression.strategy.high.compressor",
        "odps_storage_CompressionStrategyHighCompressor");
    addFlagIfExists("odps.compression.strategy.extreme.compressor",
        "odps_storage_CompressionStrategyExtremeCompressor");
    addFlagIfExists("odps.compression.strategy.normal.level",
        "odps_storage_CompressionStrategyNormalLevel");
    addFlagIfExists("odps.compression.strategy.high.level",
        "odps_storage_CompressionStrategyHighLevel");
    addFlagIfExists("odps.compression.strategy.extreme.level",
        "odps_storage_CompressionStrategyExtremeLevel");
    addFlagIfExists("odps.storage.force.aliorc", "odps_storage_ForceAliOrc");
    addFlagIfExists("odps.storage.orc.use.predicate.pushdown",
        "odps_storage_OrcUsePredicatePushDown");
    addFlagIfExists("odps.storage.writer.align.block.row.group",
        "odps_storage_AlignBlockAtRowGroup");
    addFlagIfExists("odps.storage.reader.align.splits.row.group",
        "odps_storage_AlignSplitsToRowGroup");
    addFlagIfExists("odps.storage.aliorc.disable.dict.columns",
        "odps_storage_DisableDictColumns");
    addFlagIfExists("odps.storage.clustered.index.write.version",
        "odps_storage_ClusteredIndexVersion");

    flags.put("/GlobalFlag/odps_storage_ReaderPreciseRowRanges",
        getBoolOrDefaultVal("odps.storage.reader.precise.rowranges", false));

    flags.put("/GlobalFlag/odps_storage_OrcUseDictionaryEncoding",
        getBoolOrDefaultVal("odps.storage.orc.dictionary.encoding.enable", true));
    flags.put("/GlobalFlag/odps_storage_OrcUseAsyncPrefetch",
        getBoolOrDefaultVal("odps.storage.orc.async.prefetch.enable", true));
    flags.put("/GlobalFlag/odps_storage_OrcStripeSize",
        getLongOrDefaultVal("odps.storage.orc.stripe.size", 128 * 1024 * 1024L));
    flags.put("/GlobalFlag/odps_storage_OrcRowGroupStride",
        getLongOrDefaultVal("odps.storage.orc.row.group.stride", 10000L));
    flags.put("/GlobalFlag/odps_storage_OrcWriterSortStripeStreams",
        getBoolOrDefaultVal("odps.storage.orc.writer.sort.stripe.streams", true));
    flags.put("/GlobalFlag/odps_storage_OrcStripeHeadReadSize",
        getLongOrDefaultVal("odps.storage.orc.stripehead.readsize", 4 * 1024 * 1024L));
    flags.put("/GlobalFlag/odps_storage_OrcEnableSeekUseIndexFlag",
        getBoolOrDefaultVal("odps.storage.aliorc.enable.seek.use.index", true));

    // Same precedence as the sorted-key-range flag, except that with neither key present the flag
    // is still written as true.
    if (settings.containsKey("odps.sql.orc.enable.clustered.index.flag")) {
      flags.put("/GlobalFlag/odps_storage_OrcEnableClusteredIndexFlag",
              getBoolOrDefaultVal("odps.sql.orc.enable.clustered.index.flag", false));
    } else if(settings.containsKey("odps.sql.cfile2.enable.read.write.index.flag")) {
      flags.put("/GlobalFlag/odps_storage_OrcEnableClusteredIndexFlag",
              getBoolOrDefaultVal("odps.sql.cfile2.enable.read.write.index.flag", false));
    } else {
      // online default clustered index flag is true
      flags.put("/GlobalFlag/odps_storage_OrcEnableClusteredIndexFlag", true);
    }

    // Kept as a string, default "false", and not parsed as a boolean.
    flags.put("/GlobalFlag/odps_sql_UsePanguRaidFile",
        getStrOrDefaultVal("odps.sql.pangu.raidfile", "false"));
    // enable all intermediate compress
    flags.put("/GlobalFlag/executionengine_EnableInputCompress", "true");
    flags.put("/GlobalFlag/executionengine_EnableOutputCompress", "true");

    if (getBoolOrDefaultVal("alsario.moye.compress.intermediate", false)) {
      flags.put("/GlobalFlag/executionengine_EnableInputCompress", "true");
      flags.put("/GlobalFlag/executionengine_EnableOutputCompress", "true");
    }

    // Default 33554432, i.e. 32 * 1024 * 1024, separate from the ordinary stripe size flag.
    flags.put("/GlobalFlag/odps_storage_DynamicPartition_OrcStripeSize",
        getLongOrDefaultVal("odps.storage.orc.dynamic.partition.stripe.size",
            32 * 1024 * 1024L));
    flags.put("/GlobalFlag/odps_storage_OrcWriterStreamBufferSizeKb",
        getLongOrDefaultVal("odps.storage.orc.writer.stream.buffer.size.kb", 512));
    flags.put("/GlobalFlag/odps_storage_AlignedReadMode",
        getLongOrDefaultVal("odps.sql.storage.aligned.read.mode", 0));
  }

  // Each waterfall setting defaults to -1, which writes no flag, so the engine keeps its own
  // defaults unless a value is given.
  private void addDebugFlag() {
    // Only 0 and 1 map to false and true; any other value such as 2 writes no flag.
    int waterfallEnable = getIntOrDefaultVal("odps.profiling.waterfall.enable", -1);
    if (waterfallEnable == 0) {
      flags.put("/GlobalFlag/EnableWaterfallProfiling", false);
    } else if (waterfallEnable == 1) {
      flags.put("/GlobalFlag/EnableWaterfallProfiling", true);
    }

    // Level and ratio flags are written only for positive values, stored as Integers.
    int waterfallLevel = getIntOrDefaultVal("odps.profiling.waterfall.level", -1);
    if (waterfallLevel > 0) {
      flags.put("/GlobalFlag/WaterfallProfilingLevel", waterfallLevel);
    }

    int waterfallRatio = getIntOrDefaultVal("odps.profiling.waterfall.ratio", -1);
    if (waterfallRatio > 0) {
      flags.put("/GlobalFlag/SamplingProfilerRatio", waterfallRatio);
    }

    int waterfallSummary = getIntOrDefaultVal("odps.profiling.waterfall.summary.enable", -1);
    if (waterfallSummary == 0) {
      flags.put("/GlobalFlag/EnablePrintWaterfallProfilingSummary", false);
    } else if (waterfallSummary == 1) {
      flags.put("/GlobalFlag/EnablePrintWaterfallProfilingSummary", true);
    }

    int waterfallDetail = getIntOrDefaultVal("odps.profiling.waterfall.detail.enable", -1);
    if (waterfallDetail == 0) {
      flags.put("/GlobalFlag/EnablePrintWaterfallProfilingDetail", false);
    } else if (waterfallDetail == 1) {
      flags.put("/GlobalFlag/EnablePrintWaterfallProfilingDetail", true);
    }

    // enable java bianque
    if (settings.containsKey("odps.profiling.bianque.java.enable")) {
      // Written only when the key exists; parseBoolean makes any value other than "true" false.
      flags.put("/GlobalFlag/odps_sql_bianque_java_enable",
          Boolean.parseBoolean(settings.get("odps.profiling.bianque.java.enable")));
    }
  }

  // Always writes every backup-instance flag, using the defaults shown when a setting is missing;
  // the data-process percent stays a string.
  private void addBackupFlag() {
    flags.put("/GlobalFlag/BackupInstance_Enabled",
        getBoolOrDefaultVal("odps.sql.backupinstance.enabled", true));
    flags.put("/GlobalFlag/BackupInstance_Percents",
        getIntOrDefaultVal("odps.sql.backupinstance.percents", 85));
    flags.put("/GlobalFlag/BackupInstance_Duration",
        getIntOrDefaultVal("odps.sql.backupinstance.duration", 600));
    flags.put("/GlobalFlag/BackupInstance_TolerateRatio",
        getDoubleOrDefaultVal("odps.sql.backupinstance.tolerateratio", 3.0));
    flags.put("/GlobalFlag/BackupInstance_MaxLastInstanceNum",
        getLongOrDefaultVal("odps.sql.backupinstance.max.last.instance.num", 10000L));

    // Read as a string, default "0", unlike the numeric flags around it.
    flags.put("/GlobalFlag/BackupInstance_DataProcessPercent",
        getStrOrDefaultVal("odps.sql.backupinstance.data.process.percent", "0"));
    flags.put("/GlobalFlag/BackupInstance_DataProcessRateTolerateRatio",
        getDoubleOrDefaultVal("odps.sql.backupinstance.data.process.rate.tolerate.ratio", 0.0));
  }

  // Python sandbox, JNI, stdout limit and Java sandbox flags are always written; the Python path
  // and whitelist only when the Python sandbox setting is on.
  private void addSandboxFlag() {
    // no slr and sub_mode off for python
    String subprocess;
    // Online mode ignores the subprocess setting and treats it as "off" for the sandbox choice.
    if (isOnline) {
      subprocess = "off";
    } else {
      subprocess = getStrOrDefaultVal("alsario.odps.sql.subprocess.mode", "off");
    }
    // The Python sandbox is on only when its setting is true (default) and subprocess mode is
    // "off" in any case; e.g. subprocess "on" offline gives false.
    if (getBoolOrDefaultVal("alsario.odps.sql.exec.sandbox.python", true)
        && subprocess.equalsIgnoreCase("off")) {
      flags.put("/GlobalFlag/executionengine_EnablePythonSandbox", true);
    } else {
      flags.put("/GlobalFlag/executionengine_EnablePythonSandbox", false);
    }

    flags.put("/GlobalFlag/ganjiang_udf_AllowJNI",
        getStrOrDefaultVal("odps.sandbox.java.allow.jni", "false"));

    flags.put("/GlobalFlag/executionengine_PythonStdoutMaxsize",
        getLongOrDefaultVal("alsario.odps.sql.exec.sandbox.stdout.maxsize", 20));

    // Checked again without the subprocess test, so the environment entries are set even when the
    // sandbox flag above ended up false.
    if (getBoolOrDefaultVal("alsario.odps.sql.exec.sandbox.python", true)) {
      flags.put("/SetEnv/PYTHON_USER_PATH", ".");

      // Backslashes are removed, as with the request JSON in init(); the default is the empty
      // object "{}".
      String wl = getStrOrDefaultVal("alsario.odps.sql.udf.python.whitelist", "{}").replace("\\", "");
      flags.put("/SetEnv/PYTHON_WHITE_LIST", wl);
    }

    // The Java sandbox value comes from the dependency factory's global flag, not from these
    // settings, and is stored as the string "true" or "false".
    GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
    Boolean javaPolicy = globalFlag.getBooleanValue("odps_g_sandbox_enable");
    flags.put("/GlobalFlag/ganjiang_udf_EnableSandbox", javaPolicy.toString());
  }

  // Writes UDF behaviour flags; the get-JSON-object mode is always written as 0, 1 or 2.
  private void addUdfFlag() {
    // A missing strict-mode key counts as "false", so the flag is set unless the key holds "true";
    // e.g. unset gives 1, "true" gives no flag.
    if (equalsIgnoreCase("odps.sql.udf.strict.mode", "false", "false")) {
      flags.put("/GlobalFlag/moye_IgnoreBadDataBehavior", 1);
    }

    // Regexp UDF optimize
    flags.put("/GlobalFlag/moye_UDFRegexpOptimize",
        getBoolOrDefaultVal("odps.sql.udf.regexp.optimize", false));

    // Mode 2 wins over 1: Hive mode or the new setting gives 2 even when the public mode setting
    // is also true.
    boolean getJsonObjNew = getBoolOrDefaultVal("odps.sql.udf.getjsonobj.new", false);
    if (isHiveMode() || getJsonObjNew) {
      flags.put("/GlobalFlag/moye_UDFGetJsonObjMode", 2);
    } else if (getBoolOrDefaultVal("alsario.odps.mode.public", false)) {
      flags.put("/GlobalFlag/moye_UDFGetJsonObjMode", 1);
    } else {
      flags.put("/GlobalFlag/moye_UDFGetJsonObjMode", 0);
    }
    flags.put("/GlobalFlag/moye_UDFParseUrlNew",
            getBoolOrDefaultVal("odps.sql.udf.parseurl.new", true));
    flags.put("/GlobalFlag/ganjiang_udf_JvmHeapSize",
        getIntOrDefaultVal("odps.sql.udf.jvm.memory", 2048));
  }

  // Several of these flags are stored under the setting name itself, without a "/GlobalFlag/"
  // prefix.
  private void addServiceFlag() {
    flags.put("/GlobalFlag/odps_g_cacheservice_nuwa_address",
        getStrOrDefaultVal("odps.cache.nuwa.address", "/Odps/CacheService/Master/server"));
    // Default timeouts are 10 and 600, stored as Longs.
    flags.put("odps.service.mode.wait.resource.timeout",
        getLongOrDefaultVal("odps.service.mode.wait.resource.timeout", 10L));
    flags.put("odps.service.mode.job.running.timeout",
        getLongOrDefaultVal("odps.service.mode.job.running.timeout", 600L));
    flags.put("odps.job.enable.shuffle.service",
        getBoolOrDefaultVal("odps.job.enable.shuffle.service", false));
    flags.put("odps.sql.fuxi.jobshuffleidx.use.cache",
            getBoolOrDefaultVal("odps.sql.fuxi.jobshuffleidx.use.cache", false));
    flags.put("odps.sql.fuxi.jobshuffleidx.writecache.machinespread",
            getLongOrDefaultVal("odps.sql.fuxi.jobshuffleidx.writecache.machinespread", 20));
    // The cache locality flag is added only when scheduling by cache locality is true; otherwise
    // no entry is written.
    if (getBoolOrDefaultVal("odps.sql.schedule.by.cache.locality", false)) {
      // enable InputFileUseCache flag
      flags.put("InputFileUseCache", "true");
    }
  }

  // Join, window, percent-rank and cluster-sample buffer limits are always written with the
  // defaults shown.
  private void addGanjiangFlag() {
    // A missing key counts as "true", so the dynamic partition flags are set unless the key holds
    // something else, e.g. "false".
    if (equalsIgnoreCase("odps.sql.reshuffle.dynamicpt", "true", "true")) {
      flags.put("/GlobalFlag/ganjiang_DynamicPartitionRecordsSorted", "true");
      flags.put("/GlobalFlag/ganjiang_MaxCreateFilesPerInstance", 2048);
    }

    // Default 500000 records as a Long.
    flags.put("/GlobalFlag/ganjiang_MaxRecordNumberForJoin",
        getLongOrDefaultVal("odps.sql.join.buffer.size", 500000L));
    // Defaults are 1073741824 for join and 536870912 for window, i.e. 1024 * 1024 * 1024 and 512 *
    // 1024 * 1024.
    flags.put("/GlobalFlag/ganjiang_MaxContainerMemoryForJoin",
        getLongOrDefaultVal("odps.sql.join.buffer.memory", 1024 * 1024 * 1024L));
    flags.put("/GlobalFlag/ganjiang_MaxContainerMemoryForWindow",
        getLongOrDefaultVal("odps.sql.window.buffer.size", 512 * 1024 * 1024L));
    flags.put("/GlobalFlag/ganjiang_MaxBufferSwapTimeForJoin",
        getLongOrDefaultVal("odps.sql.join.swaptime", 100));
    flags.put("/GlobalFlag/moye_MaxRecordNumberForPercentrank",
        getLongOrDefaultVal("alsario.odps.sql.percentrank.buffer.size", 1000000L));

    flags.put("/GlobalFlag/moye_BufferForClusterSample",
        getLongOrDefaultVal("odps.sql.clustersample.buffersize", 100000L));
    flags.put("/GlobalFlag/ganjiang_IntermediateCodec",
        getStrOrDefaultVal("odps.sql.compress.intermediate.codec", "Lz4"));
  }

  // Mostly copies optional engine settings as raw strings; only the null-indicator,
  // abnormal-machine and snapshot flags are always written.
  private void addRuntimeFlag() {
    addFlagIfExists("odps.sql.executionengine.batch.rowcount",
        "executionengine_BatchRowCount");
    addFlagIfExists("odps.sql.executionengine.readable.pot",
        "executionengine_EnableReadablePot");
    addFlagIfExists("odps.sql.executionengine.enable.data.dump",
        "executionengine_EnableDataDump");
    addFlagIfExists("odps.sql.executionengine.enable.select.context.group.executor",
        "executionengine_EnableSelectContextGroupExecutor");
    addFlagIfExists("odps.sql.executionengine.enable.select.context.col.ref.executor",
        "executionengine_EnableSelectContextColRefExecutor");
    addFlagIfExists("odps.sql.executionengine.enable.felter.context.common.executor",
        "executionengine_EnableFilterContextCommonExecutor");
    addFlagIfExists("odps.sql.executionengine.enable.ssesupport", "executionengine_EnableSSE");

    // debugger
    addFlagIfExists("odps.sql.executionengine.enable.codegen.debugger",
        "executionengine_EnableCodegenDebugger");

    // oracle analytic functions
    addFlagIfExists("odps.sql.executionengine.oracle.analytic.functions",
        "executionengine_EnableOracleAnalyticFunctions");

    // hive compatible
    addFlagIfExists("odps.sql.hive.compatible", "executionengine_HiveMode");

    // codegen counter
    addFlagIfExists("odps.sql.executionengine.enable.counter.codegen",
        "executionengine_EnableCodegenCounter");

    addFlagIfExists("odps.sql.executionengine.enable.metrics.in.jobstatus",
        "executionengine_EnableMetricsInStatus");

    addFlagIfExists("odps.sql.executionengine.enable.javaudf.batch",
        "executionengine_EnableJavaUDFBatch");

    addFlagIfExists("odps.sql.executionengine.enable.udtf.memoryquota",
        "executionengine_EnableUDTFMemoryQuota");

    // in predicate items max
    addFlagIfExists("odps.sql.executionengine.predicate.items.max",
        "executionengine_MaxInPredicateItems");

    // max rowcount for hashjoin
    addFlagIfExists("odps.sql.executionengine.hashjoin.rowcount.max",
        "executionengine_MaxRowCountForHashJoin");

    // merge join dump
    addFlagIfExists("odps.sql.executionengine.join.dump.threshold",
        "executionengine_MergeJoinMemoryDumpThreshold");
    addFlagIfExists("odps.sql.executionengine.join.buffer.size",
        "executionengine_MergeJoinMaxBufferSize");
    addFlagIfExists("odps.sql.executionengine.min.buffer.size",
        "executionengine_MinBufferSize");

    /* ---- buffer size config ---- */
    addFlagIfExists("odps.sql.executionengine.full.max.hash.buffer.size",
        "executionengine_FullMaxHashBufferSize");
    addFlagIfExists("odps.sql.executionengine.local.max.hash.buffer.size",
        "executionengine_LocalMaxHashBufferSize");
    addFlagIfExists("odps.sql.executionengine.median.buffer.size",
        "executionengine_MedianBufferSize");
    // topnreader mergestep
    addFlagIfExists("odps.sql.executionengine.topnreader.mergestep.max",
        "executionengine_MaxMergeStepInTopnReader");
    // max deep buffer size
    addFlagIfExists("odps.sql.executionengine.coldata.deep.buffer.size.max",
        "executionengine_MaxDeepBufferSizeInColData");
    // subview count
    addFlagIfExists("odps.sql.executionengine.subview.count",
        "executionengine_SubViewCountInView");
    // udf single string buffer size
    addFlagIfExists("odps.sql.executionengine.udf.single.string.buffer.size",
        "executionengine_UDFSingleStringBufSize");
    // udf max buffer size
    addFlagIfExists("odps.sql.executionengine.udf.max.buffer.size",
        "executionengine_MaxUDFBufSize");

    addFlagIfExists("odps.sql.unstructured.data.credential",
        "executionengine_UnstructuredDataCredential");
    addFlagIfExists("odps.sql.encryption.setting", "executionengine_EncryptionSetting");
    addFlagIfExists("odps.sql.disable.tablestore.aggressive.access",
        "executionengine_DisableTableStoreAggressiveAccess");

    addFlagIfExists("odps.sql.unstructured.data.use.legacy.text.handler",
        "executionengine_UseLegacyTextHandler");

    addFlagIfExists("odps.sql.unstructured.data.single.file.split.enabled",
        "executionengine_EnableSingleFileSplit");

    // Always written, false unless odps.sql.write.str2null is "true".
    flags.put("/GlobalFlag/executionengine_SimulateNullIndicator",
        getBoolOrDefaultVal("odps.sql.write.str2null", false));

    // Only a positive limit is written, as a Long; -1 or 0 leaves the flag out.
    long mapJoinMem = getLongOrDefaultVal("odps.sql.mapjoin.memory.max", -1);
    if (mapJoinMem > 0) {
      flags.put("/GlobalFlag/executionengine_MapJoinMemoryLimit", mapJoinMem);
    }

    // Output app and part names are copied as raw strings only when present.
    if (settings.containsKey("odps.job.output.appname")) {
      flags.put("/GlobalFlag/odps_sql_OutputAppName",
              settings.get("odps.job.output.appname"));
    }
    if (settings.containsKey("odps.job.output.partname")) {
      flags.put("/GlobalFlag/odps_sql_OutputPartName",
              settings.get("odps.job.output.partname"));
    }

    // These two keys are stored without the "/GlobalFlag/" prefix, the second as a string default
    // "pangu".
    flags.put("odps.job.enable.handle.abnormal.machine",
            getBoolOrDefaultVal("odps.job.enable.handle.abnormal.machine", false));

    flags.put("odps.sql.fuxi.snapshot.iotype",
            getStrOrDefaultVal("odps.sql.fuxi.snapshot.iotype", "pangu"));

    // Only a positive limit is written, as an Integer.
    int shuffledHashJoinMem = getIntOrDefaultVal("odps.sql.shuffledhashjoin.memory.max", -1);
    if(shuffledHashJoinMem > 0) {
      flags.put("/GlobalFlag/executionengine_ShuffledHashJoinMemoryLimit", shuffledHashJoinMem);
    }

    addFlagIfExists("odps.sql.shuffledhashjoin.hashtable.limit.enable",
        "executionengine_ShuffledHashJoinEnableLimit");
  }

}
