/*
 * Unwraps gzip-encoded bodies in place: when the Content-Encoding header mentions gzip in any
 * letter case and a body exists, the content stream is replaced by a decompressing one.
 */
package com.aliyun.openservices.odps.common.comm;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.ServiceException;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipResponseHandler implements ResponseHandler {
  @Override
  public void handle(ResponseMessage response)
      throws ServiceException, ClientException {
    if (isGzipResponse(response) && response.getContent() != null) {
      try {
        // Building the GZIPInputStream reads the gzip header at once, so a body that is not valid
        // gzip fails here and surfaces as ClientException.
        GZIPInputStream gzipin = new GZIPInputStream(response.getContent());
        response.setContent(gzipin);
      } catch (IOException e) {
        throw new ClientException(e);
      }
    }
  }

  private static boolean isGzipResponse(ResponseMessage response) {
    String contentTypeHeader = response.getHeaders().get("Content-Encoding");
    return (contentTypeHeader != null && contentTypeHeader.toLowerCase().contains("gzip"));
  }
}
