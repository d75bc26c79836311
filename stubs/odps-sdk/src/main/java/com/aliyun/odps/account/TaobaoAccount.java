/* Stand-in for the service SDK's Taobao account: a token, or an access id and key. */
package com.aliyun.odps.account;

public class TaobaoAccount implements Account {
  private String token;
  private String accessId;
  private String accessKey;

  public TaobaoAccount(String token) {
    this.token = token;
  }

  public TaobaoAccount(String accessId, String accessKey) {
    this.accessId = accessId;
    this.accessKey = accessKey;
  }

  public boolean hasToken() {
    return token != null;
  }

  public String getToken() {
    return token;
  }

  public String getAccessId() {
    return accessId;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public AccountProvider getType() {
    return AccountProvider.TAOBAO;
  }
}
