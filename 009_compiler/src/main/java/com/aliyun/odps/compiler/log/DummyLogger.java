package com.aliyun.odps.compiler.log;

/**
 * A logger that drops every item.
 */
public class DummyLogger implements Logger {

  /**
   * Both overloads ignore their argument, including null, and never throw.
   */
  @Override
  public void log(LogItem item) {
  }

  @Override
  public void log(LogItemGroup group) {
  }
}
