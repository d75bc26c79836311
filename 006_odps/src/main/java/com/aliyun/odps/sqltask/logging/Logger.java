/*
 * Logging contract with two forms per level (info, warning, error, diag): a format string filled
 * from args, or a list of string fields.
 */
package com.aliyun.odps.sqltask.logging;

public interface Logger {

  /**
   * @param args 会填充content
   */
  void logInfo(String content, Object... args);

  void logWarning(String content, Object... args);

  void logError(String content, Object... args);

  void logDiag(String content, Object... args);

  void info(String... args);

  void warning(String... args);

  void error(String... args);

  void diag(String... args);
}
