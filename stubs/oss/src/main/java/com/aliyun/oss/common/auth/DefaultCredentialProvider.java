/*
 * Stand-in for the object storage client's fixed credentials (access id, key and STS token); the
 * local stand-in checks none of them.
 */
package com.aliyun.oss.common.auth;

public class DefaultCredentialProvider {

  /**
   * The arguments are dropped; the SDK's provider keeps them to hand out.
   */
  public DefaultCredentialProvider(String accessKeyId, String secretAccessKey, String securityToken) {
  }
}
