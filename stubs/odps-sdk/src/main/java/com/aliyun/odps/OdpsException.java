/* Stand-in for the service SDK's checked exception of service calls. */
package com.aliyun.odps;

public class OdpsException extends Exception {

  private String errorCode;
  private String requestId;

  public OdpsException() {
  }

  public OdpsException(String message) {
    super(message);
  }

  public OdpsException(String message, Throwable cause) {
    super(message, cause);
  }

  public OdpsException(Throwable cause) {
    super(cause);
  }

  public OdpsException(String message, Throwable cause, String errorCode) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getRequestId() {
    return requestId;
  }
}
