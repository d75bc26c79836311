/*
 * Hook that inspects or rewrites a response message, failing with service or client errors.
 */
package com.aliyun.openservices.odps.common.comm;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.ServiceException;

public interface ResponseHandler {

  public void handle(ResponseMessage response) throws ServiceException,
                                                      ClientException;
}
