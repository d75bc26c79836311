/* Stand-in for the service SDK's "object not found" exception. */
package com.aliyun.odps;

public class NoSuchObjectException extends OdpsException {
  public NoSuchObjectException(String message) {
    super(message, null, "NoSuchObject");
  }
}
