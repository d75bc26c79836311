package com.aliyun.openservices.odps.internal;

import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.internal.model.ODPSErrorResult;

/**
 * Builds ODPSException instances, either from a parsed error body or from a message and a cause.
 */
public class ODPSExceptionFactory {
  public static ODPSException create(ODPSErrorResult err) {
    // Null fields become empty strings and the others are trimmed. The cause is always null on
    // this path.
    ODPSException odpsExcption = new ODPSException(err.Message != null ? err.Message.trim() : "",
                                                   null, err.Code != null ? err.Code
                                                       .trim() : "", err.RequestId != null ? err.RequestId
                                                       .trim() : "", err.HostId != null ? err.HostId
                                                       .trim() : "");
    return odpsExcption;
  }

  public static ODPSException create(String message, Throwable cause) {
    return new ODPSException(message, cause);
  }
}
