package com.aliyun.odps.xlib.common.exception;

/**
 * The first three characters of the message give the error code; the code decides whether a retry
 * is allowed.
 */
public class XLibServerConectException extends XLibException {
  
  public final static int ServerUnavaliable = 501;
  public final static int ClusterUnavaliable = 503;
  public final static int ClusterBusy = 504;
  public final static int ServerUnavaliableCanTry = 505;
  public final static int ClusterUnavaliableCanTry = 506;
  private int errorCode = -1;

  public XLibServerConectException() {
    super();
  }

  @Override
  public boolean canTryForPut() {
    // Only the two "CanTry" codes, 505 and 506, allow retrying a put.
    return (getErrorCode() == ServerUnavaliableCanTry) || (getErrorCode() == ClusterUnavaliableCanTry);
  }

  @Override
  public boolean canTryForOther() {
    // Codes 501, 503 and 504 allow retrying other operations but not a put.
    return (getErrorCode() == ServerUnavaliable) || (getErrorCode() == ClusterUnavaliable) || (getErrorCode() == ClusterBusy);
  }
  
  /**
   * @param s message starting with the three-digit error code
   */
  public XLibServerConectException(String s) {
    super(s);
    // For example "503 cluster down" gives 503; a message shorter than three characters or not
    // numeric at the start throws.
    errorCode = Integer.valueOf(s.substring(0, 3));
  }

  /**
   * @param message text starting with the three-digit error code
   * @param errorMessage the exception message
   */
  public XLibServerConectException(String message, String errorMessage) {
    super(errorMessage);
    // The code comes from the first argument while the exception text is the second.
    errorCode = Integer.valueOf(message.substring(0, 3));
  }

  /**
   * @return the errorCode
   */
  public int getErrorCode() {
    return errorCode;
  }

}
