package com.aliyun.odps.sqltask.dependency;

/**
 * 获取sts token相关的方法
 */
public interface StsTokenFetcher {
  /**
   * 根据bearer id，sts id，sts id的key，获取sts token
   * @param bearerId bearer id
   * @param stsId sts id
   * @param stsIdKey sts key
   * @param duration_second token有效时间
   * @return 对应的token
   */
  StsCredentials getToken(String bearerId, String stsId, String stsIdKey, int duration_second);

  /**
   * Field names match the JSON keys of the token response, so they keep that capitalization.
   */
  class StsCredentials {
    public String TempAccessKeyId;
    public String TempAccessKeySecret;
    public String Token;
    public String Expiration;
  }
}
