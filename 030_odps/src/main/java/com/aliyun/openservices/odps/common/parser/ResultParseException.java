package com.aliyun.openservices.odps.common.parser;

/**
 * A response body or header that could not be parsed.
 */
public class ResultParseException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The underlying parser or I/O error is kept as the cause.
   */
  public ResultParseException(Throwable cause) {
    super(cause);
  }

  public ResultParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
