package com.aliyun.openservices.odps.common.auth;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.common.comm.RequestMessage;

/**
 * Sign REST request and sign it before detail http request
 *
 */
public interface RequestSigner {
  /**
   * Perform signing work to request
   *
   * @param req
   * @throws ClientException
   */
  public void sign(RequestMessage req) throws ClientException;
}
