package com.aliyun.odps.sqltask;

import com.aliyun.odps.sqltask.cache.ThreadLocalCache;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.FlightingConfig;
import com.aliyun.odps.sqltask.job.Status;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;

import java.io.Closeable;

/**
 * Base class for ODPS tasks.
 *
 */
public abstract class OdpsTask implements Closeable{
  /**
   * Current context for current task.
   */
  protected Context context;
  protected Logger logger;
  protected Status status;
  protected SettingsManager settingsManager;

  /**
   *
   * @param taskInfo Task information.
   * @param env execution environment of the task.
   */
  protected OdpsTask(TaskInfo taskInfo, ExecutionEnvironment env) {
    // Context is a shared instance. The task info must be set before init(env), and the settings
    // manager is attached only after init.
    context = Context.getInstance();
    context.setTaskInfo(taskInfo);
    logger = SqlTaskLogger.getLogger();
    // Flighting config is set before the context sees the manager, so it is already in place when
    // the manager is first used.
    settingsManager = new SettingsManager(taskInfo.getContent().getSettings());
    settingsManager.setFlightingConfig(new FlightingConfig());
    context.init(env);
    context.setSettingsManager(settingsManager);
  }

  /**
   * Set environment variables.
   * @param key env key
   * @param value env value
   */
  public void setEnv(String key, String value) {
    settingsManager.setEnv(key, value);
  }

  @Override
  public void close() {
    // Clears the per-thread cache, stopwatch and context so that the next task on a pooled thread
    // does not inherit this task's state.
    ThreadLocalCache.getInstance ().close();
    ThreadLocalStopWatch.getInstance().close();
    Context.close();
  }
}
