/*
 * Checked exception with a message only; KMeansModel throws it for bad method arguments.
 */
package com.aliyun.odps.xlibclient.exception;

public class ModelParamErrorException extends Exception {
  private static final long serialVersionUID = 7298801176244833897L;

  public ModelParamErrorException(String msg) {
    super(msg);
  }
}
