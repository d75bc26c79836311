/*
 * Checked exception with a message only; the model loaders wrap read failures in it.
 */
package com.aliyun.odps.xlibclient.exception;

public class ModelInternalErrorException extends Exception {
  private static final long serialVersionUID = 7298801176244833897L;

  public ModelInternalErrorException(String msg) {
    super(msg);
  }
}
