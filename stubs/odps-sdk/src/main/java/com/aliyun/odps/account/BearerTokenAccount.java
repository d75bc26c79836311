/* Stand-in for the service SDK's bearer-token account. */
package com.aliyun.odps.account;

public class BearerTokenAccount implements Account {
  private final String token;

  public BearerTokenAccount(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }

  public AccountProvider getType() {
    return AccountProvider.BEARER_TOKEN;
  }
}
