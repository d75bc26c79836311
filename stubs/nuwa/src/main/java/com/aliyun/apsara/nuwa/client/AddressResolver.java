/*
 * Stand-in for the name service client. The name service is a server of the platform and is not
 * rebuilt: a name "nuwa://..." resolves to the endpoint ("tcp://host:port") set in the system
 * property of the same name.
 */
package com.aliyun.apsara.nuwa.client;

import com.aliyun.apsara.nuwa.common.exception.BaseException;

public class AddressResolver {

  AddressResolver() {
  }

  public String getEndPoint(String name) throws BaseException {
    String endPoint = System.getProperty(name);
    if (endPoint == null) {
      throw new BaseException("Unknown name: " + name);
    }
    return endPoint;
  }
}
