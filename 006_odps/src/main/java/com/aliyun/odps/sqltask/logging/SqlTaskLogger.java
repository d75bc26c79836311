/*
 * Per-thread logger that tags messages with the current instance id and the caller's file and
 * line, then hands them to a logger from the dependency factory. getLogger keeps one SqlTaskLogger
 * per thread and swaps in a new one when the context's instance id changes. The string-array
 * methods prepend two fields, so the wrapped logger receives head, instance id, then the args; the
 * formatted methods pass through unchanged, except logError.
 */
package com.aliyun.odps.sqltask.logging;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;

import java.util.Objects;

public class SqlTaskLogger extends AbstractLogger {

  private final String instanceId;

  private Logger impl;

  /**
   * A thread's first get builds a logger for whatever instance id the context holds at that
   * moment.
   */
  private static ThreadLocal<SqlTaskLogger> container = new ThreadLocal<SqlTaskLogger>() {
    @Override
    protected SqlTaskLogger initialValue() {
      return new SqlTaskLogger(DependencyProvider.getDependencyFactory().getLogger(), Context.getInstance().getInstanceId());
    }
  };

  public static SqlTaskLogger getLogger() {
    SqlTaskLogger sqlTaskLogger = container.get();
    String instanceId = Context.getInstance().getInstanceId();
    // Objects.equals also matches two null ids, so the cached logger is reused as long as the id
    // is unchanged.
    if (Objects.equals(sqlTaskLogger.instanceId, instanceId)) {
      return sqlTaskLogger;
    }
    Logger defaultLogger = DependencyProvider.getDependencyFactory().getLogger();
    if (defaultLogger instanceof SqlTaskLogger) {
      container.set((SqlTaskLogger) defaultLogger);
    }

    SqlTaskLogger newLogger = new SqlTaskLogger(defaultLogger, instanceId);
    container.set(newLogger);
    return container.get();
  }

  private SqlTaskLogger(Logger logger, String instanceId) {
    impl = logger;
    this.instanceId = instanceId;
  }

  @Override
  public void logInfo(String content, Object... args) {
    impl.logInfo(content, args);
  }

  @Override
  public void logWarning(String content, Object... args) {
    impl.logWarning(content, args);
  }

  @Override
  public void logError(String content, Object... args) {
    // The text is formatted here and routed through error, so it reaches impl.error with head and
    // instance id fields plus a "msg" label instead of going to impl.logError.
    error(generateHead(), instanceId, "msg", format(content, args));
  }

  @Override
  public void logDiag(String content, Object... args) {
    impl.logDiag(content, args);
  }

  @Override
  public void info(String... args) {
    // info("a") builds a three-element array: head, instanceId, "a".
    String[] array = new String[args.length + 2];
    array[0] = generateHead();
    array[1] = instanceId;
    System.arraycopy(args, 0, array, 2, args.length);
    impl.info(array);
  }

  @Override
  public void warning(String... args) {
    String[] array = new String[args.length + 2];
    array[0] = generateHead();
    array[1] = instanceId;
    System.arraycopy(args, 0, array, 2, args.length);
    impl.warning(array);
  }

  @Override
  public void error(String... args) {
    String[] array = new String[args.length + 2];
    array[0] = generateHead();
    array[1] = instanceId;
    System.arraycopy(args, 0, array, 2, args.length);
    impl.error(array);
  }

  @Override
  public void diag(String... args) {
    String[] array = new String[args.length + 2];
    array[0] = generateHead();
    array[1] = instanceId;
    System.arraycopy(args, 0, array, 2, args.length);
    impl.diag(array);
  }

  /**
   * Every public method is overridden to delegate to impl, so the base class's routing into log is
   * not used.
   */
  @Override
  protected void log(LogLevel level, String content) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void log(LogLevel level, String[] content) {
    throw new UnsupportedOperationException();
  }

  // caller's file name and line number
  private String generateHead() {
    StackTraceElement st = Thread.currentThread().getStackTrace()[3];
    return st.getFileName() + "(" + st.getLineNumber() + ")";
  }

}
