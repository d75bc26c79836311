/*
 * Gives each thread its own StopWatch and pairs timing with diagnostic log lines. runWithWatch
 * times an action and logs its start, and its stop with the elapsed milliseconds. start and stop
 * are separate halves for spans that do not fit one call; they share the thread's watch, so they
 * must use the same key on the same thread.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.StopWatch;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;

public class ThreadLocalStopWatch {
  private static final ThreadLocal<StopWatch> contextThreadLocal = new ThreadLocal<StopWatch>() {
    @Override
    protected StopWatch initialValue() {
      return new StopWatch();
    }
  };

  public static StopWatch getInstance() {
    return contextThreadLocal.get();
  }

  public static void runWithWatch(FunctionUtils.Action action, String key, Context context) {
    StopWatch watch = ThreadLocalStopWatch.getInstance();
    Logger logger = SqlTaskLogger.getLogger();
    logger.diag(context.getProjectName(), context.getInstanceId(), "ProfilingStart", key);
    watch.start(key);
    try {
      action.doAction();
    } finally {
      watch.stop(key);
      logger.diag(context.getProjectName(), context.getInstanceId(),
          "ProfilingStop", key, "duration_ms", String.valueOf(watch.getResultInNano(key) / 1000000L));
    }
  }

  public static void start(String key, Context context) {
    StopWatch watch = ThreadLocalStopWatch.getInstance();
    watch.start(key);
    // Unlike runWithWatch, these halves log through the dependency factory's logger, and stop does
    // not log a duration.
    Logger logger = DependencyProvider.getDependencyFactory().getLogger();
    logger.logDiag("%s %s %s %s", context.getProjectName(), context.getInstanceId(),
        "ProfilingStart", key);
  }

  public static void stop(String key, Context context) {
    StopWatch watch = ThreadLocalStopWatch.getInstance();
    watch.stop(key);
    Logger logger = DependencyProvider.getDependencyFactory().getLogger();
    logger.logDiag("%s %s %s %s", context.getProjectName(), context.getInstanceId(),
        "ProfilingStop", key);
  }

}
