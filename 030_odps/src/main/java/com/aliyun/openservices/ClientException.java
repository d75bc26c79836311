package com.aliyun.openservices;

/**
 * Raised on the client side: the request could not be built or sent, or its response could not be
 * read.
 */
public class ClientException extends Exception {

  private static final long serialVersionUID = 1L;

  public ClientException() {
    super();
  }

  public ClientException(String message) {
    super(message);
  }

  /**
   * As in Throwable, the message becomes cause.toString(), or null for a null cause.
   */
  public ClientException(Throwable cause) {
    super(cause);
  }

  public ClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
