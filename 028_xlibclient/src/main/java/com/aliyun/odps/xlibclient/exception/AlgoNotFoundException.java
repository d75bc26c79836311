/*
 * Checked exception built from a message string alone; no underlying cause is kept.
 */
package com.aliyun.odps.xlibclient.exception;

public class AlgoNotFoundException extends Exception {
  private static final long serialVersionUID = 2678163396732909832L;

  public AlgoNotFoundException(String msg) {
    super(msg);
  }
}
