/*
 * Checked exception holding just a message; callers receive no wrapped cause.
 */
package com.aliyun.odps.xlibclient.exception;

public class AlgoParamErrorException extends Exception {
  private static final long serialVersionUID = -5099318659531226855L;

  public AlgoParamErrorException(String msg) {
    super(msg);
  }
}
