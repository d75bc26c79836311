package com.aliyun.odps.compiler.log;

/**
 * Several log items reported together, e.g. all errors of one exception.
 */
public interface LogItemGroup {

  /**
   * Each element is a full LogItem with its own level and position.
   */
  LogItem[] getItems();
}
