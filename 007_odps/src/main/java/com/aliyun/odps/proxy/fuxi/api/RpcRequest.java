package com.aliyun.odps.proxy.fuxi.api;

/**
 * An RPC call that the Fuxi proxy hands to a {@link RpcHandlerCallback}: the method called and
 * its request body; the handler writes its answer into the response buffer.
 */
public class RpcRequest {
  private String method;
  private String body;

  /**
   * Both values are kept as passed, with no null check.
   */
  public RpcRequest(String method, String body) {
    this.method = method;
    this.body = body;
  }

  public String getMethod() {
    return method;
  }

  public String getBody() {
    return body;
  }

  @Override
  public String toString() {
    // A null method or body prints as "null".
    return "method=>" + method + ", body=>" + body;
  }
}
