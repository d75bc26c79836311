package com.aliyun.openservices.odps;

/**
 * The credentials a connection signs its requests with. The type (aliyun, taobao or domain) picks
 * the signer.
 */
public class Account {

  /**
   * Type is matched case-insensitively. Any type other than domain or taobao, null included, gets
   * the aliyun signer.
   */
  private String type;
  private String id;
  private String secret;
  /**
   * Algorithm and token are null unless set after construction.
   */
  private String algorithm;
  private String token;

  public Account(String type, String id, String secret) {
    this.type = type;
    this.id = id;
    this.secret = secret;
  }

  public String getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public String getSecret() {
    return secret;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
