/*
 * Stand-in for the RPC client library: opens channels to a server address. Each call of a channel
 * is one TCP exchange (see EasyRPCChannel).
 */
package com.alibaba.erpc;

import java.net.SocketAddress;

public class EasyRPCClient {

  public void start() {
  }

  public EasyRPCChannel openChannel(SocketAddress remoteAddress) {
    return new EasyRPCChannel(remoteAddress);
  }
}
