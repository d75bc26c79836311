/* Stand-in for the object storage service's error answer. */
package com.aliyun.oss;

/**
 * Here it extends ClientException, so a catch of ClientException also takes it; in the SDK it is a
 * ServiceException, apart from ClientException.
 */
public class OSSException extends ClientException {

  public OSSException(String message) {
    super(message, null);
  }
}
