package com.aliyun.odps.compiler.meta.provider.fs;

import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;

/**
 * A logger that turns a logged error into an exception, for code that reads metadata files and
 * must stop at the first error; other items are dropped.
 */
public class Item2ExceptionLogger implements Logger {

  @Override
  public void log(LogItem item) {
    // An item whose severity value is at most ERROR's throws; every other item is dropped.
    if (item.getLevel().getSeverity() <= LogLevel.ERROR.getSeverity()) {
      throw new IllegalStateException(item.getMessageKey()
                                      + (item.getParams() == null ? ""
                                         : " " + java.util.Arrays.toString(item.getParams())));
    }
  }

  @Override
  public void log(LogItemGroup group) {
    // The first error stops the loop, and later items in the group are never logged.
    for (LogItem item : group.getItems()) {
      log(item);
    }
  }
}
