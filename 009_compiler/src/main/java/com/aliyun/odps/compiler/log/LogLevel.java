package com.aliyun.odps.compiler.log;

/**
 * Severity of a compiler log item, from diagnostics up to fatal errors.
 */
public enum LogLevel {
  DIAG(0), INFO(1), WARNING(2), ERROR(3), FATAL(4);

  private final int severity;

  LogLevel(int severity) {
    this.severity = severity;
  }

  public int getSeverity() {
    return severity;
  }
}
