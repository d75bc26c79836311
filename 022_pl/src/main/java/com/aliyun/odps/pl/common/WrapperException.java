package com.aliyun.odps.pl.common;

/**
 * Failure of a client call (a child process that could not start or returned non-zero). It is a
 * DEPLException, so statement nodes may let it pass up to CliDriver.
 */
@SuppressWarnings("serial")
public class WrapperException extends DEPLException {
  public WrapperException(String msg) {
    super(msg);
  }

  public WrapperException(Throwable t) {
    super(t);
  }
}
