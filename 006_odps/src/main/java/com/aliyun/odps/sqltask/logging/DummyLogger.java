/*
 * Logger that discards every message, formatted or not, at each level; usable wherever a Logger is
 * required but no output is wanted.
 */
package com.aliyun.odps.sqltask.logging;

public class DummyLogger implements Logger {
  @Override
  public void logInfo(String content, Object... args) {

  }

  @Override
  public void logWarning(String content, Object... args) {

  }

  @Override
  public void logError(String content, Object... args) {

  }

  @Override
  public void logDiag(String content, Object... args) {

  }

  @Override
  public void info(String... args) {

  }

  @Override
  public void warning(String... args) {

  }

  @Override
  public void error(String... args) {

  }

  @Override
  public void diag(String... args) {

  }
}
