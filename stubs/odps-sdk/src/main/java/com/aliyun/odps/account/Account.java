/* Stand-in for the service SDK's account (credentials) type. The local service stand-in checks no credentials. */
package com.aliyun.odps.account;

public interface Account {

  enum AccountProvider {
    ALIYUN, TAOBAO, DOMAIN, BEARER_TOKEN
  }

  AccountProvider getType();
}
