package com.aliyun.odps.compiler.log;

/**
 * Severity of a compiler log item, from diagnostics up to fatal errors; the more severe a level, the smaller its
 * severity number (loggers keep the items up to a level's number and drop the more verbose ones).
 */
public enum LogLevel {
  /**
   * Severities run 0 to 4, and Logger.log(int, ...) matches them exactly. A new level needs a
   * severity number no other level uses.
   */
  DIAG(4), INFO(3), WARNING(2), ERROR(1), FATAL(0);

  private final int severity;

  LogLevel(int severity) {
    this.severity = severity;
  }

  public int getSeverity() {
    return severity;
  }
}
