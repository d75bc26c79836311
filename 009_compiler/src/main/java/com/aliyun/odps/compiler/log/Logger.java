package com.aliyun.odps.compiler.log;

/**
 * Sink of the compiler's log items; the driver of the compiler hands one in.
 */
public interface Logger {

  void log(LogItem item);

  void log(LogItemGroup group);
}
