/*
 * Single process-wide logger that prints to standard output, prefixing each message with the
 * calling file and line and filtering by a minimum level.
 */
package com.aliyun.odps.sqltask.logging;

import com.aliyun.odps.compiler.explain.StringUtil;

import java.util.Arrays;

public class ConsoleLogger extends AbstractLogger {

  private LogLevel level = LogLevel.DIAG;

  private ConsoleLogger() {

  }

  @Override
  protected void log(LogLevel level, String content) {
    // Frame 4 skips getStackTrace, this method and the two AbstractLogger frames of the formatted
    // path, reaching the code that called logInfo or its siblings.
    StackTraceElement stackTrace = Thread.currentThread().getStackTrace()[4];
    String realContent = "ConsoleLogger:" + stackTrace.getFileName() + "[" + stackTrace.getLineNumber() + "] " + content;
    if (level == LogLevel.ERROR) {
      System.out.println(realContent);
    } else if (level.compareTo(this.level) >= 0) {
      System.out.println(realContent);
    }
  }

  @Override
  protected void log(LogLevel level, String[] content) {
    StackTraceElement stackTrace = Thread.currentThread().getStackTrace()[4];
    String realContent = "ConsoleLogger:" + stackTrace.getFileName() + "[" + stackTrace.getLineNumber() + "] " + StringUtil.join(",", Arrays.asList(content));
    if (level == LogLevel.ERROR) {
      System.out.println(realContent);
    } else if (level.compareTo(this.level) >= 0) {
      System.out.println(realContent);
    }
  }

  public void setLevel(LogLevel level) {
    this.level = level;
  }

  private static ConsoleLogger logger = null;

  /**
   * The instance is built on the first call under the class lock and returned by every later call.
   */
  public static Logger createLogger() {
    if (logger == null) {
      synchronized (ConsoleLogger.class) {
        if (logger == null) {
          logger = new ConsoleLogger();
        }
      }
    }
    return logger;
  }
}
