/*
 * Logger backed by the native library sql_task_native, which is loaded once when the class is
 * initialized. Items are filtered by severity and passed to the native call as a level name and
 * message text.
 */
package com.aliyun.odps.sqltasknative;

import com.aliyun.odps.compiler.log.LogItem;
import com.aliyun.odps.compiler.log.LogItemGroup;
import com.aliyun.odps.compiler.log.LogItemMessage;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;

public final class FileLogger implements Logger {
  static {
    System.loadLibrary("sql_task_native");
  }

  public native void log(String logLevel, String content);
  public native void log2(String logLevel, String [] contents);

  public void log(LogItem item) {
    // Items whose severity number is above DIAG's are dropped, and a group is filtered item by
    // item the same way.
    if (item.getLevel().getSeverity() > LogLevel.DIAG.getSeverity())
      return; // ignore verbose and debug log
    String content = LogItemMessage.getMessage(item);
    log(item.getLevel().toString(), content);
  }

  public void log(LogItemGroup group) {
    for (LogItem item : group.getItems()) {
      log(item);
    }
  }
}
