/*
 * AbstractLogger that writes through one FileLogger shared by all instances, with a lazily created
 * singleton.
 */
package com.aliyun.odps.sqltasknative;

import com.aliyun.odps.sqltask.logging.AbstractLogger;
import com.aliyun.odps.sqltask.logging.Logger;

public class JniLogger extends AbstractLogger {
  private static JniLogger logger = null;

  private static FileLogger impl = new FileLogger();

  @Override
  protected void log(LogLevel logLevel, String content) {
    impl.log(logLevel.toString(), content);
  }

  @Override
  protected void log(LogLevel logLevel, String[] contents) {
    // The native pair call is always given an even-length array. An odd array gets an empty string
    // appended, so {"a","b","c"} is sent as {"a","b","c",""}.
    if (contents.length % 2 == 0) {
      impl.log2(logLevel.toString(), contents);
    }
    else {
      String[] contents2 = new String[contents.length+1];
      System.arraycopy(contents,0,contents2, 0, contents.length);
      contents2[contents.length] = "";
      impl.log2(logLevel.toString(), contents2);
    }
  }

  public static Logger createLogger() {
    // Double-checked creation under the class lock, so that concurrent first callers end up
    // sharing one instance.
    if (logger == null) {
      synchronized (JniLogger.class) {
        if (logger == null) {
          logger = new JniLogger();
          logger.log(LogLevel.INFO, "JniLogger created");
        }
      }
    }
    return logger;
  }


}
