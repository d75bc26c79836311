/* Stand-in for the name service client's factory. */
package com.aliyun.apsara.nuwa.client;

public class AddressResolverFactory {

  public static AddressResolver newAddressResolver() {
    return new AddressResolver();
  }
}
