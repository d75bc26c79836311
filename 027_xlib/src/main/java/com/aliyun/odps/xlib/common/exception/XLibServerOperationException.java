/*
 * Parses a three-digit error code from the start of a message and sorts it into two retry groups.
 * canTryForPut accepts only 603 and 604, and canTryForOther accepts 606 through 609. Codes 404,
 * 601 and 602 fall in neither group, nor does the default -1 left by the no-argument constructor.
 */
package com.aliyun.odps.xlib.common.exception;

public class XLibServerOperationException extends XLibException {

  public final static int FileNotFound = 404;
  public final static int ClusterSocketTimeOutError = 606;
  public final static int SetClusterSocketTimeOutError = 607;
  public final static int SetServerSocketTimeOutError = 608;
  public final static int ServerSocketTimeOutError = 609;
  public final static int ClusterSocketStreamResetError = 601;
  public final static int ServerSocketStreamResetError = 602;
  public final static int ClusterSocketTimeOutErrorCanTry = 603;
  public final static int ServerSocketTimeOutErrorCanTry = 604;
  private int errorCode = -1;

  public XLibServerOperationException() {
    super();
  }

  @Override
  public boolean canTryForPut() {
    return (getErrorCode() == ClusterSocketTimeOutErrorCanTry) || (getErrorCode() == ServerSocketTimeOutErrorCanTry);
  }

  @Override
  public boolean canTryForOther() {
    return (getErrorCode() == ClusterSocketTimeOutError) 
        || (getErrorCode() == SetClusterSocketTimeOutError)
        || (getErrorCode() == SetServerSocketTimeOutError)
        || (getErrorCode() == ServerSocketTimeOutError);
  }

  public XLibServerOperationException(String s) {
    super(s);
    // For example, "603 timeout" gives 603. A message shorter than three characters throws
    // StringIndexOutOfBoundsException, and a non-numeric prefix throws NumberFormatException.
    errorCode = Integer.valueOf(s.substring(0, 3));
  }

  public XLibServerOperationException(String message, String errorMessage) {
    super(errorMessage);
    // Only the first argument supplies the code; the second becomes the exception message.
    errorCode = Integer.valueOf(message.substring(0, 3));
  }

  /**
   * @return the errorCode
   */
  public int getErrorCode() {
    return errorCode;
  }
}
