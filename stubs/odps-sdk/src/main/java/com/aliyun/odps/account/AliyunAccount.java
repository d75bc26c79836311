/* Stand-in for the service SDK's access-id/access-key account. */
package com.aliyun.odps.account;

/**
 * Unlike the SDK class, this stub lacks getRequestSigner.
 */
public class AliyunAccount implements Account {
  private final String accessId;
  private final String accessKey;

  public AliyunAccount(String accessId, String accessKey) {
    this.accessId = accessId;
    this.accessKey = accessKey;
  }

  public String getAccessId() {
    return accessId;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public AccountProvider getType() {
    return AccountProvider.ALIYUN;
  }
}
