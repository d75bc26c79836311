/* Stand-in for the service SDK's domain account, holding an access token. */
package com.aliyun.odps.account;

public class DomainAccount implements Account {
  private final String accessToken;

  public DomainAccount(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public AccountProvider getType() {
    return AccountProvider.DOMAIN;
  }
}
