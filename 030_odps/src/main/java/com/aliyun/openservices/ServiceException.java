/*
 * Carries an error the service reported. Only the five-argument constructor fills the error code,
 * request id and host id that the getters return.
 */
package com.aliyun.openservices;

/**
 * Raised when the service answers a request with an error.
 */
public class ServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * These three stay null after the one- and two-argument constructors, and nothing sets them
   * later.
   */
  private String errorCode;
  private String requestId;
  private String hostId;

  public ServiceException(String message) {
    super(message);
  }

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public ServiceException(String message, Throwable cause, String errorCode, String requestId,
                          String hostId) {
    super(message, cause);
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
