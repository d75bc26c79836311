/*
 * Always returns an ODPSCMD client built from the given options.
 */
package com.aliyun.odps.pl.wrapper;

public final class ClientFactory {
  public static ClientInterface get(ClientOption option) {
    return new ODPSCMD(option);
  }
}
