/*
 * Callback that each connector runs from afterClose once its streams are closed.
 */
package com.aliyun.odps.debugger;

public interface StreamCloseCallback {

  public void call();

}
