package com.aliyun.openservices.odps.internal;

import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.common.comm.ResponseHandler;
import com.aliyun.openservices.odps.common.comm.ResponseMessage;
import com.aliyun.openservices.odps.common.parser.JAXBResultParser;
import com.aliyun.openservices.odps.internal.model.ODPSErrorResult;

/**
 * Turns any unsuccessful response into a thrown ODPSException and returns quietly on success. An
 * XML error body is parsed into ODPSErrorResult. A missing or unparseable body yields a message
 * built from the status code, request URI and request id.
 */
public class ODPSErrorResponseHandler implements ResponseHandler {

  @Override
  public void handle(ResponseMessage response) throws ODPSException {
    // Checked only when assertions are enabled. Otherwise a null response fails at the next line.
    assert (response != null);

    if (response.isSuccessful()) {
      return;
    }

    String requestId = response.getHeaders().get(ODPSConstants.HEADER_ODPS_REQUEST_ID);
    // For example: " return_code:404, request_uri:<uri>, request_id:<id>". requestId is null when
    // the header is absent.
    String unknownErrorMsg = " return_code:" + response.getStatusCode() + ", request_uri:" + response.getUri() + ", request_id:" + requestId;

    ODPSException result = null;

    try {

      if (response.getContent() == null) {
        result = ODPSExceptionFactory.create("服务器返回未知错误。No response body. " + unknownErrorMsg, null);
      } else {
        JAXBResultParser parser = new JAXBResultParser(ODPSErrorResult.class);
        ODPSErrorResult err = (ODPSErrorResult) parser.getObject(response);
        // Only 5xx responses get the request id added to the parsed message.
        if (response.getStatusCode() >= 500) {
          // add requestId
          err.Message =  err.Message + " request_id:" + requestId;
        }
        result = ODPSExceptionFactory.create(err);
      }
    } catch (Exception e) {
      // Any parse failure, including a cast error, replaces the result and keeps the exception as
      // cause.
      result = ODPSExceptionFactory.create("服务器返回未知错误。Fail to parse response body. " + unknownErrorMsg, e);
    }

    throw result;
  }
}
