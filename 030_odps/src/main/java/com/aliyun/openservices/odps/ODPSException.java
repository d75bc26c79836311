package com.aliyun.openservices.odps;

import com.aliyun.openservices.ServiceException;

/**
 * An error the service returned, with its error code, request id and host id.
 */
public class ODPSException extends ServiceException {

  private static final long serialVersionUID = 1L;

  public ODPSException(String message) {
    super(message);
  }

  public ODPSException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Used when the service reported the error itself, so its error code, request id and host id are
   * kept with the message.
   */
  public ODPSException(String message, Throwable cause, String errorCode, String requestId,
                       String hostId) {
    super(message, cause, errorCode, requestId, hostId);
  }
}
