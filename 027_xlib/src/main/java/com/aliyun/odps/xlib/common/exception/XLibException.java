/*
 * Unchecked base error for the library; by default it reports code -2 and answers false to both
 * retry checks.
 */
package com.aliyun.odps.xlib.common.exception;

public class XLibException extends RuntimeException {


  public XLibException(String s){
    super(s);
  }

  public XLibException(){
    super();
  }
  
  public int getErrorCode(){
    return -2;
  }
  
  public boolean canTryForPut(){
    return false;
  }
  
  public boolean canTryForOther(){
    return false;
  }

}
