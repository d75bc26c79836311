package com.aliyun.openservices.odps.common.auth;

/**
 * Takes some parameters from request and generates a signature, which
 * differs by implementation
 *
 */
public abstract class ServiceSignature {
  /**
   * Get algorithm used to do sign work
   *
   * @return
   */
  public abstract String getAlgorithm();

  /**
   * Get version of client signer used.
   * @return
   */
  public abstract String getVersion();

  /**
   * Compute signature
   *
   * @param queryString
   * @param key key of account
   * @return
   */
  public abstract String computeSignature(String queryString, String key);

  /**
   * Always returns a new HmacSHA1Signature; no other implementation comes from this factory.
   */
  public static ServiceSignature create() {
    return new HmacSHA1Signature();
  }
}
