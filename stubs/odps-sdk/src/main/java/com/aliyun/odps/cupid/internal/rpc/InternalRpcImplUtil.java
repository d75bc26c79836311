/*
 * Stand-in for the service SDK's internal RPC to the Cupid master, which runs inside the service
 * and can't be had: the call fails, saying so.
 */
package com.aliyun.odps.cupid.internal.rpc;

import java.io.IOException;

public class InternalRpcImplUtil {

  private static InternalRpcImplUtil rpc;

  private InternalRpcImplUtil() {
  }

  public static synchronized InternalRpcImplUtil getOrCreateInternalRpc() {
    if (rpc == null) {
      rpc = new InternalRpcImplUtil();
    }
    return rpc;
  }

  /** Sends a Base64 request and returns the Base64 reply. */
  public String syncCall(String request) throws IOException {
    throw new IOException("No Cupid master is reachable from the local service stand-in");
  }
}
