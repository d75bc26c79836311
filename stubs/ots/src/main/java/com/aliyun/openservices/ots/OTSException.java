// Stand-in for the table store (OTS) client SDK class of the same name: only what 006 calls.
package com.aliyun.openservices.ots;

import com.aliyun.openservices.ServiceException;

public class OTSException extends ServiceException {
  public OTSException(String message, String errorCode, String requestId, String hostId) {
    super(message, errorCode, requestId, hostId);
  }
}
