/*
 * An unchecked exception for splitting failures. Its helpers render any throwable's full stack
 * trace, including the cause chain, as one string.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import java.io.PrintWriter;
import java.io.StringWriter;

public class OdpsSplittingException extends RuntimeException {
  public OdpsSplittingException() {
    super();
  }

  public OdpsSplittingException(String msg) {
    super(msg);
  }

  public OdpsSplittingException(String msg, Throwable casue) {
    super(msg, casue);
  }

  public OdpsSplittingException(Throwable casue) {
    super(casue);
  }

  public String getStackTraceStr() {
    return getStackTraceString(this);
  }

  public static String getStackTraceString(Throwable exception) {
    StringWriter sw = new StringWriter();
    try (PrintWriter pw = new PrintWriter(sw)) {
      exception.printStackTrace(pw);
    }
    return sw.toString();
  }

  /**
   * Rewrites every ".java:" as ".java#", so "Foo.java:42" appears as "Foo.java#42".
   */
  public static String debugString(Throwable exception) {
    String stackTrace = getStackTraceString(exception);
    return stackTrace.replaceAll("\\.java:", "\\.java#");
  }
}
