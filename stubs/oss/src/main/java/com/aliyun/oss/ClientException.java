/* Stand-in for the object storage client's client-side error. */
package com.aliyun.oss;

public class ClientException extends RuntimeException {

  public ClientException(String message, Throwable cause) {
    super(message, cause);
  }

  public String getErrorMessage() {
    return getMessage();
  }
}
