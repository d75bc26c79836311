/* Stand-in for the name service client's error. */
package com.aliyun.apsara.nuwa.common.exception;

public class BaseException extends Exception {

  public BaseException(String message) {
    super(message);
  }
}
