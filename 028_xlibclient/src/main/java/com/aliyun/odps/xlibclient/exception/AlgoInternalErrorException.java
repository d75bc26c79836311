/*
 * Checked exception that carries only a message string, with no cause chained.
 */
package com.aliyun.odps.xlibclient.exception;

public class AlgoInternalErrorException extends Exception {
  private static final long serialVersionUID = 2678163396732909832L;

  public AlgoInternalErrorException(String msg) {
    super(msg);
  }
}
