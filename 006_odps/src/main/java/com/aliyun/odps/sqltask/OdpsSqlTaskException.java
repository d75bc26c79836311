/*
 * Unchecked base for the task's exceptions, with four constructors, an error source that defaults
 * to UNKNOWN, and helpers that render a stack trace as text.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.sqltask.contract.SqlTaskModules;

import java.io.PrintWriter;
import java.io.StringWriter;

public class OdpsSqlTaskException extends RuntimeException {
  public OdpsSqlTaskException() {
    super();
  }

  public OdpsSqlTaskException(String msg) {
    super(msg);
  }

  public OdpsSqlTaskException(String msg, Throwable casue) {
    super(msg, casue);
  }

  public OdpsSqlTaskException(Throwable casue) {
    super(casue);
  }

  /**
   * Subclasses may override this to report which module the error came from.
   */
  public SqlTaskModules getErrorSource() {
    return SqlTaskModules.UNKNOWN;
  }

  public String getStackTraceStr() {
    return OdpsSqlTaskException.getStackTraceString(this);
  }

  public static String getStackTraceString(Throwable exception) {
    StringWriter sw = new StringWriter();
    try (PrintWriter pw = new PrintWriter(sw)) {
      exception.printStackTrace(pw);
    }
    return sw.toString();
  }

  /**
   * Produces a one-line trace. .java: becomes .java#, and each CR and LF becomes a space, so at
   * A.f(A.java:12) reads at A.f(A.java#12).
   */
  public static String debugString(Throwable exception) {
    String stackTrace = getStackTraceString(exception);
    return stackTrace.replaceAll("\\.java:", "\\.java#")
        .replaceAll("\\r", " ")
        .replaceAll("\\n", " ");
  }
}
