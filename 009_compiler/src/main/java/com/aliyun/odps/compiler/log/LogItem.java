package com.aliyun.odps.compiler.log;

/**
 * One message the compiler reports through a {@link Logger}.
 */
public interface LogItem {

  LogLevel getLevel();

  String getMessage();
}
