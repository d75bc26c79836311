/*
 * Keeps per-thread state for one SQL task: identifiers from the execution environment, task info,
 * settings, the dependency factory, failover choice and a lazily built Odps metadata handle.
 * getInstance hands out one Context per thread, created on first use, and close tears it down so
 * the next call on that thread starts fresh. The expected order is to call init and setTaskInfo
 * and to set the settings manager before getOdps. This is because building the Odps handle reads
 * settings and the project name. initOdps picks a metadata provider from the settings, and for the
 * meta-manager provider it first writes the derived meta-service keys back into the settings.
 */
package com.aliyun.odps.sqltask.contract;

import com.aliyun.odps.compiler.OdpsQlSqlTaskWrapperException;
import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsFactory;
import com.aliyun.odps.compiler.meta.QueryContext;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlOdps;
import com.aliyun.odps.sqltask.ChainedSqlTaskListeners;
import com.aliyun.odps.sqltask.DefaultSqlTaskListener;
import com.aliyun.odps.sqltask.ExecutionEnvironment;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.SettingsManager;
import com.aliyun.odps.sqltask.TaskInfo;
import com.aliyun.odps.sqltask.dependency.DependencyFactory;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.job.Jobs;
import com.aliyun.odps.sqltask.job.Status;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.operation.action.SessionFailover;
import com.aliyun.odps.sqltask.operation.action.SqlFailover;
import com.aliyun.odps.sqltask.operation.action.SqlTaskFailover;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Context {

  /**
   * Each thread gets its own Context on first access, so state set on one thread is invisible to
   * others.
   */
  private final static ThreadLocal<Context> contextThreadLocal = new ThreadLocal<Context>() {
    @Override
    protected Context initialValue() {
      return new Context();
    }
  };
  private TaskInfo taskInfo;
  private String tmpDirPrefix;
  private String taskId;
  private String historyCount;
  private String scratchDir;
  /**
   * Marked transient and excluded from deserialization, so a deserialized Context has no
   * dependency factory until one is set again.
   */
  @Expose(deserialize = false)
  private transient DependencyFactory dependencyFactory;
  private long taskPtr;
  private long taskResourceHelperPtr;
  private SettingsManager settingsManager;
  @Expose(deserialize = false, serialize = false)
  private transient ConcurrentMap<String, Status> finishedJobs = new ConcurrentHashMap<>();
  private transient byte[] jobPlan;
  private transient Odps odps;
  private transient ChainedSqlTaskListeners sqlTaskListener;

  private boolean is2dot0OnlyFeature;
  private boolean localRun;
  private transient QueryContext queryContext;

  private SqlTaskContext sqlTaskContext;

  public Jobs getJobs() {
    return jobs;
  }

  private Jobs jobs = new Jobs();
  private transient String taskInfoJson;
  private transient long sqlTaskSubStatus;
  private transient SqlFailover failover;
  private transient boolean isSqlRtMode;

  public String getTaskInfoJson() {
    return this.taskInfoJson;
  }

  public long getSqlTaskSubStatus() {
    return this.sqlTaskSubStatus;
  }

  public void setSqlTaskSubStatus(long sqlTaskSubStatus) {
    this.sqlTaskSubStatus = sqlTaskSubStatus;
  }

  /**
   * Private so that instances come only from the thread-local; every new Context starts with a
   * default listener chain, an empty query context and a task pointer of 0.
   */
  private Context() {
    this.taskPtr = 0;
    this.sqlTaskListener = new ChainedSqlTaskListeners();
    this.sqlTaskListener.addSqlTaskListener(new DefaultSqlTaskListener());
    this.queryContext = new QueryContext();
    sqlTaskContext = new SqlTaskContext();
  }

  public static void setDependencyFactoryOnCurrentThread(
      DependencyFactory taskDependencyFactory) {
    Context.getInstance().setDependencyFactory(taskDependencyFactory);
  }

  @Deprecated
  public static Context createInstance() {
    return Context.getInstance();
  }

  public static Context getInstance() {
    return contextThreadLocal.get();
  }

  public static void close() {
    Context context = contextThreadLocal.get();
    // The Odps handle is closed before the thread-local entry is removed, since after remove this
    // Context is no longer reachable through getInstance.
    context.closeOdps();
    context.queryContext = null;
    // If no task info was set, getInstanceId returns null and the thread is renamed "null finished
    // in" followed by its id.
    Thread.currentThread().setName(context.getInstanceId() + " finished in "
        +Thread.currentThread().getId());
    contextThreadLocal.remove();
  }


  public void init(String executionEnvironment) {
    JsonParser parser = new JsonParser();
    JsonElement element = parser.parse(executionEnvironment);
    if (!element.isJsonObject()) {
      throw new OdpsSqlTaskException("Invalid Context" + executionEnvironment);
    }
    JsonObject obj = element.getAsJsonObject();
    setTaskId(JsonHelper.getFieldByName(obj, "taskId"));
    setScratchDir(JsonHelper.getFieldByName(obj, "scratchDir"));
    setTmpDirPrefix(JsonHelper.getFieldByName(obj, "tmpDirPrefix"));
    // A missing taskPtr or taskResourceHelperPtr defaults to "0" before parsing; a value that is
    // not a number makes parseLong throw NumberFormatException.
    setTaskPtr(Long.parseLong(JsonHelper.getFieldByName(obj, "taskPtr", "0")));
    setTaskResourceHelperPtr(
        Long.parseLong(JsonHelper.getFieldByName(obj, "taskResourceHelperPtr", "0")));
    String sqlTaskMode = JsonHelper.getFieldByName(obj, "sqlTaskMode", "");

    // historyCount is the last underscore-separated part of the task id, for example "query_7_3"
    // gives "3"; an id with no underscore gives the whole id.
    String[] split = taskId.split("_");
    historyCount = split[split.length - 1];

    // Only the exact mode "sql_rt" selects session failover; a missing mode defaults to "" and
    // gets task failover.
    if (sqlTaskMode.equals("sql_rt")) {
      failover = new SessionFailover();
      isSqlRtMode = true;
    } else {
      failover = new SqlTaskFailover();
      isSqlRtMode = false;
    }
  }

  /**
   * Unlike the JSON overload, this one leaves historyCount unchanged.
   */
  public void init(ExecutionEnvironment env) {
    setTaskId(env.taskId);
    setScratchDir(env.scratchDir);
    setTmpDirPrefix(env.tmpDirPrefix);
    setTaskPtr(env.taskPtr);
    setTaskResourceHelperPtr(env.taskResourceHelperPtr);

    if (env.sqlTaskMode.equals("sql_rt")) {
      failover = new SessionFailover();
      isSqlRtMode = true;
    } else {
      failover = new SqlTaskFailover();
      isSqlRtMode = false;
    }
  }

  public SqlFailover getFailover() {
    return failover;
  }

  public void setFailover(SqlFailover sqlFailover) {
    this.failover = sqlFailover;
  }

  public boolean isSqlRtMode() {
    return isSqlRtMode;
  }

  public void setSqlRtMode(boolean isRt) {
    this.isSqlRtMode = isRt;
  }

  public TaskInfo getTaskInfo() {
    return taskInfo;
  }

  public void setTaskInfo(TaskInfo taskInfo) {
    if (taskInfo == null) {
      throw new OdpsSqlTaskException("Trying to set a null taskInfo.");
    }
    this.taskInfo = taskInfo;
    // Renames the current thread to the instance id, which close later overwrites with a finished
    // marker.
    Thread.currentThread().setName(taskInfo.getInstanceId());
  }

  public void setTaskInfo(String taskInfoJson) {
    // The raw JSON is stored before parsing, so it is kept even if TaskInfo.fromJson fails.
    setTaskInfoJson(taskInfoJson);
    TaskInfo taskInfo = TaskInfo.fromJson(taskInfoJson);
    setTaskInfo(taskInfo);
  }

  public void setTaskInfoJson(String taskInfoJson) {
    this.taskInfoJson = taskInfoJson;
  }

  public String getTaskName() {
    return taskInfo.getName();
  }

  public String getInstanceId() {
    if (taskInfo != null){
      return taskInfo.getInstanceId();
    }
    return null;
  }

  public String getClusterName() {
    // The running cluster is filled lazily from the project's default cluster and written back
    // into taskInfo, so only the first empty lookup asks the project metadata.
    if (StringUtil.isNullOrEmpty(taskInfo.getJobRunningCluster())) {
      taskInfo.setJobRunningCluster(
          ProjectMetaUtil.getProjectBasicMeta(getProjectName()).defaultCluster);
    }
    return taskInfo.getJobRunningCluster();
  }

  public String getProjectName() {
    return taskInfo.getCurProj();
  }

  public String getTmpDirPrefix() {
    return tmpDirPrefix;
  }

  public String getHistoryCount() {
    return historyCount;
  }

  public void setTmpDirPrefix(String tmpDirPrefix) {
    this.tmpDirPrefix = tmpDirPrefix;
  }

  public DependencyFactory getDependencyFactory() {
    return dependencyFactory;
  }

  public void setDependencyFactory(DependencyFactory dependencyFactory) {
    // Switches the global DependencyProvider to MOCK mode on every call, and stores the factory on
    // the calling thread's Context, not necessarily on this object.
    DependencyProvider.init(DependencyProvider.Mode.MOCK);
    contextThreadLocal.get().dependencyFactory = dependencyFactory;
  }

  public String getTaskId() {
    return taskId;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  public String getUser() {
    return taskInfo.getUser();
  }

  public String getScratchDir() {
    return scratchDir;
  }

  public void setScratchDir(String scratchDir) {
    this.scratchDir = scratchDir;
  }

  public String getAclString() {
    return taskInfo.getAclString();
  }

  public long getTaskPtr() {
    return taskPtr;
  }

  public void setTaskPtr(long taskPtr) {
    this.taskPtr = taskPtr;
  }

  public long getTaskResourceHelperPtr() {
    return taskResourceHelperPtr;
  }

  public void setTaskResourceHelperPtr(long taskResourceHelperPtr) {
    this.taskResourceHelperPtr = taskResourceHelperPtr;
  }

  public SettingsManager getSettingsManager() {
    return settingsManager;
  }

  public ChainedSqlTaskListeners getSqlTaskListener() {
    return sqlTaskListener;
  }

  public void setSettingsManager(SettingsManager settingsManager) {
    this.settingsManager = settingsManager;
  }

  public byte[] getJobPlan() {
    return this.jobPlan;
  }

  public void setJobPlan(byte[] jobPlan) {
    this.jobPlan = jobPlan;
  }

  /**
   * 获取当前context相关联的odps，当需要每个session/task单独关联一个odps时需要调用该方法。
   */
  public Odps getOdps() {
    return getOdps(false);
  }

  private void setOdps(Odps odps) {
    this.odps = odps;
  }

  public void closeOdps() {
    if (odps != null) {
      odps.close();
      odps = null;
    }
  }

  public Odps getOdps(boolean forceCreateNewInstance) {
    // Builds the handle on first use or when forced; forcing closes the old handle before building
    // the new one.
    if (odps == null || forceCreateNewInstance) {
      closeOdps();
      initOdps();
    }
    return odps;
  }

  public void setLocalRun(boolean localRun) {
    this.localRun = localRun;
  }

  public boolean isLocalRun() {
    return localRun;
  }

  private Odps intOdps(String provider, Map<String, String> settings) {
    Properties providerProps = new Properties();
    // Every setting is copied into the provider properties first, so odps_meta_provider set next
    // overrides any setting of the same name.
    settings.entrySet().forEach(e -> providerProps.put(e.getKey(), e.getValue()));
    providerProps.setProperty("odps_meta_provider", provider);
    Odps odps = OdpsFactory.create(providerProps);
    if (localRun) {
      // In local-run mode the handle is cast to DdlOdps to load partition sizes.
      LocalRunUtils.loadPartitionSize((DdlOdps) odps);
    }
    return odps;
  }

  private Odps intOdps(String ddl_base) {
    Map<String, String> properties = new HashMap<>();
    properties.put("ddl_base_dir", ddl_base);
    return intOdps("odpsql-ddl", properties);
  }

  void initOdps() {
    // The resource helper handler setting takes precedence over local_root, which takes precedence
    // over the DDL settings.
    if (settingsManager.get("odps.compiler.task.resource.helper.handler") != null) {
      setOdps(intOdps("meta-manager", loadMetaServiceProps()));
    } else {
      // local_root is used only outside local-run mode; a local run with local_root set falls
      // through to the DDL branch.
      if (settingsManager.get("local_root") != null && !getInstance().isLocalRun()) {
        settingsManager.set("project_name", getProjectName());
        setOdps(intOdps("odpsql-fs", settingsManager.getFinalSettings()));
      } else {
        String ddlFiles = settingsManager.get("ddl_files");
        String ddlBase = settingsManager.get("ddl_base_dir");
        // One of ddl_files or ddl_base_dir must be present here, or the handle cannot be built and
        // a RuntimeException is thrown.
        if (ddlFiles == null && ddlBase == null) {
          throw new RuntimeException(
              "Please provide either local_root or ddl files in test mode");
        }
        // When both are set, ddl_files wins and ddl_base_dir is ignored.
        if (ddlFiles != null) {
          Map<String, String> ddlOdpsProps = new HashMap<>();
          ddlOdpsProps.put("project_name", getProjectName());
          ddlOdpsProps.put("ddl_files", ddlFiles);
          String resourceBaseDir = settingsManager.get("resource_base_dir");
          if (resourceBaseDir != null) {
            ddlOdpsProps.put("resource_base_dir", resourceBaseDir);
          }
          if (isLocalRun()) {
            ddlOdpsProps.put("ignore.schema.comment", "false");
            ddlOdpsProps.put("ddl_local", "true");
          } else {
            ddlOdpsProps.put("ddl_local", "false");
          }
          setOdps(intOdps("odpsql-ddl", ddlOdpsProps));
        } else {
          setOdps(intOdps(ddlBase));
        }
      }
    }
  }

  private Map<String, String> loadMetaServiceProps() {
    // The derived values are written into the settings manager itself, so they stay visible to
    // later reads of the settings, not just to the returned map.
    settingsManager.set("odps.compiler.nuwa.addr",
        getDependencyFactory().getProjectInfo()
            .getNuwaAddress(getProjectName(), getClusterName()));
    settingsManager.set("odps.compiler.running.cluster", getClusterName());
    settingsManager.set("com.aliyun.odps.metastore.header.trace.instanceid", getInstanceId());
    settingsManager.set("com.aliyun.odps.user.name", getUser());

    Long createTime = ProjectMetaUtil.getProjectBasicMeta(getProjectName()).createTime;
    settingsManager.set("current_project_creation_time",
        createTime == null ? "-1" : String.valueOf(createTime));

    if (getTaskInfo().getPriority() != null) {
      settingsManager.set("odps.instance.priority", getTaskInfo().getPriority());
    }

    // Running cluster and nuwa address default to empty strings, but the scratch dir has no
    // default and throws when unset.
    setMetaServiceProp("odps.compiler.running.cluster", "metaservice.running.cluster", "");
    setMetaServiceProp("odps.compiler.nuwa.addr", "metaservice.nuwa.addr", "");
    setMetaServiceProp("odps.compiler.scratch.dir", "metaservice.scratchdir");

    // Within this class this method is reached only when the handler setting is present, so the
    // handler key is copied on that path.
    if (settingsManager.getFinalSettings()
        .containsKey("odps.compiler.task.resource.helper.handler")) {
      setMetaServiceProp("odps.compiler.task.resource.helper.handler",
          "task.resource.helper.handler");
    }

    // meta.mode defaults to SERVER only when no value is already set.
    if (!settingsManager.getFinalSettings().containsKey("meta.mode")) {
      settingsManager.set("meta.mode", "SERVER");
    }

    return settingsManager.getFinalSettings();
  }

  private void setMetaServiceProp(String envKey, String propKey) {
    setMetaServiceProp(envKey, propKey, null);
  }

  /**
   * A null default marks the key as required: an unset key then throws instead of being copied.
   */
  private void setMetaServiceProp(String envKey, String propKey, String defaultValue) {
    String value = settingsManager.get(envKey);
    if (value == null) {
      if (defaultValue == null) {
        throw new OdpsQlSqlTaskWrapperException(envKey + " was not set");
      }
      value = defaultValue;
    }
    settingsManager.set(propKey, value);
  }


  public boolean is2dot0OnlyFeature() {
    return is2dot0OnlyFeature;
  }

  public void setIs2dot0OnlyFeature() {
    this.is2dot0OnlyFeature = true;
  }

  public QueryContext getQueryContext() {
    return queryContext;
  }

  public SqlTaskContext getSqlTaskContext() {
    return sqlTaskContext;
  }

  public void setSqlTaskContext(SqlTaskContext sqlTaskContext) {
    this.sqlTaskContext = sqlTaskContext;
  }

  public boolean isMeteringEnabled() {
    // Metering is on when the global enable_metering flag is set or when the metering mode is
    // exactly "verify".
    return DependencyProvider.getDependencyFactory().getGlobalFlag()
        .getBooleanValue("enable_metering") || "verify".equals(settingsManager.getMeteringMode());
  }
}
