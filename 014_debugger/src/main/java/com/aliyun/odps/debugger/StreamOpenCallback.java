/*
 * No-argument callback whose call may fail with a DebugException.
 */
package com.aliyun.odps.debugger;

public interface StreamOpenCallback {

  public void call() throws DebugException;
}
