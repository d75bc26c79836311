/*
 * Builds runtime exceptions whose message starts with an SQLState's code and text, through the two
 * create factories.
 */
package com.aliyun.odps.compiler.exception;

public class OdpsSQLException extends RuntimeException {

  private OdpsSQLException(String message) {
    super(message);
  }

  private OdpsSQLException(String message, Throwable cause) {
    super(message, cause);
  }

  public static OdpsSQLException create(SQLState sqlState, String detailMsg) {
    String finalMsg = sqlState.getState() + ":" + sqlState.getMessage() + " " + detailMsg;
    return new OdpsSQLException(finalMsg);
  }

  public static OdpsSQLException create(SQLState sqlState, String... parameters) {
    // The state text serves as the format string, so any format specifiers in it are filled from
    // parameters.
    String finalMsg = String.format(sqlState.getState() + ":" + sqlState.getMessage(), (Object[]) parameters);
    return new OdpsSQLException(finalMsg);
  }
}
