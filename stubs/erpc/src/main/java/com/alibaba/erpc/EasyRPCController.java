/* Stand-in for the RPC client library's call controller: it records whether the call failed. */
package com.alibaba.erpc;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

public class EasyRPCController implements RpcController {

  private String errorText;

  @Override
  public void reset() {
    errorText = null;
  }

  @Override
  public boolean failed() {
    return errorText != null;
  }

  @Override
  public String errorText() {
    return errorText;
  }

  @Override
  public void startCancel() {
  }

  @Override
  public void setFailed(String reason) {
    errorText = reason == null ? "" : reason;
  }

  @Override
  public boolean isCanceled() {
    return false;
  }

  @Override
  public void notifyOnCancel(RpcCallback<Object> callback) {
  }
}
