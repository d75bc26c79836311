/* Stand-in for the service SDK's unchecked exception thrown when an object's metadata can't be loaded. */
package com.aliyun.odps;

public class ReloadException extends RuntimeException {
  public ReloadException(String message) {
    super(message);
  }

  public ReloadException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
