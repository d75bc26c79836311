/* Stand-in for the service SDK's unchecked "not implemented" exception. */
package com.aliyun.odps;

public class NotImplementedException extends RuntimeException {
  public NotImplementedException() {
    super("Not implemented");
  }

  public NotImplementedException(String message) {
    super(message);
  }
}
