/*
 * Signs a string with HMAC-SHA1. The key and the text are encoded as UTF-8, and the 20-byte digest
 * is returned as Base64 text, which is 28 characters with padding. The algorithm name and the
 * version "1" identify the scheme.
 */
package com.aliyun.openservices.odps.common.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 of the string to sign, keyed with the account's secret, in Base64.
 */
public class HmacSHA1Signature extends ServiceSignature {

  private static final String ALGORITHM = "HmacSHA1";

  @Override
  public String getAlgorithm() {
    return ALGORITHM;
  }

  @Override
  public String getVersion() {
    return "1";
  }

  @Override
  public String computeSignature(String queryString, String key) {
    try {
      Mac mac = Mac.getInstance(ALGORITHM);
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
      byte[] digest = mac.doFinal(queryString.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(digest);
    } catch (Exception e) {
      // Any failure, such as a null key or an unavailable algorithm, is rethrown unchecked, so
      // callers need no checked-exception handling.
      throw new IllegalStateException("Unable to compute " + ALGORITHM + " signature.", e);
    }
  }
}
