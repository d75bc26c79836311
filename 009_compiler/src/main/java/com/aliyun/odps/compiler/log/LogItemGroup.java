package com.aliyun.odps.compiler.log;

import java.util.List;

/**
 * Several log items reported together, e.g. all errors of one exception.
 */
public interface LogItemGroup {

  List<LogItem> getItems();
}
