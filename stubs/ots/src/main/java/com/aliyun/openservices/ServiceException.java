// Stand-in for the table store (OTS) client SDK class of the same name: only what 006 calls.
package com.aliyun.openservices;

public class ServiceException extends RuntimeException {
  private final String errorCode;
  private final String requestId;
  private final String hostId;

  public ServiceException(String message, String errorCode, String requestId, String hostId) {
    super(message);
    this.errorCode = errorCode;
    this.requestId = requestId;
    this.hostId = hostId;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getRequestId() {
    return requestId;
  }

  public String getHostId() {
    return hostId;
  }
}
