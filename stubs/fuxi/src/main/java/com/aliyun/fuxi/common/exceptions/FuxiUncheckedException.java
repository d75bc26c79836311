// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.common.exceptions;

public class FuxiUncheckedException extends RuntimeException {
  public FuxiUncheckedException(String message) {
    super(message);
  }
}
