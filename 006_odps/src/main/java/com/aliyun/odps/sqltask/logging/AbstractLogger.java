/*
 * Base logger that turns every Logger method into one of two abstract log calls tagged with a
 * level, so subclasses only decide how to write a single string or an array of strings.
 */
package com.aliyun.odps.sqltask.logging;

public abstract class AbstractLogger implements Logger {
  public enum LogLevel {
    DIAG,
    INFO,
    WARNING,
    ERROR
  }

  @Override
  public void logInfo(String content, Object... args) {
    log(LogLevel.INFO, content, args);
  }

  @Override
  public void logWarning(String content, Object... args) {
    log(LogLevel.WARNING, content, args);
  }

  @Override
  public void logError(String content, Object... args) {
    log(LogLevel.ERROR, content, args);
  }

  @Override
  public void logDiag(String content, Object... args) {
    log(LogLevel.DIAG, content, args);
  }

  @Override
  public void info(String... args) {
    log(LogLevel.INFO, args);
  }

  @Override
  public void warning(String... args) {
    log(LogLevel.WARNING, args);
  }

  @Override
  public void error(String... args) {
    log(LogLevel.ERROR, args);
  }

  @Override
  public void diag(String... args) {
    log(LogLevel.DIAG, args);
  }

  protected void log(LogLevel level, String content, Object... args) {
    log(level, format(content, args));
  }

  /**
   * Null content gives an empty string, and with no args the content is returned unchanged, so a
   * literal % is not parsed; ("rows %d", 3) gives "rows 3".
   */
  protected String format(String content, Object... args) {
    if (content == null) {
      return "";
    }
    return args == null || args.length == 0 ? content :
        String.format(content, args);
  }

  protected abstract void log(LogLevel level, String content);
  protected abstract void log(LogLevel level, String[] content);
}
