/* Stand-in for the service SDK's user-function error, thrown by UDF/UDTF/UDAF code and its host. */
package com.aliyun.odps.udf;

public class UDFException extends Exception {

  public UDFException(String message) {
    super(message);
  }

  public UDFException(Throwable cause) {
    super(cause);
  }

  public UDFException(String message, Throwable cause) {
    super(message, cause);
  }
}
