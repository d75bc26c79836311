/*
 * Static signing helpers. RSA private keys are decoded from PKCS#8 bytes by a key factory created
 * once. SHA1withRSA signs data with such a key, and HMAC-SHA1 signs with raw key bytes. Every
 * failure surfaces as a checked Exception.
 */
package com.aliyun.openservices.odps.internal;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RSA (SHA1withRSA over a PKCS#8 private key) and HMAC-SHA1 signatures for AliRequestSigner.
 */
public class CryptoUtil {

  private static KeyFactory rsaKeyFactory;

  /**
   * Synchronized and guarded so the shared key factory is created only once, whichever thread
   * comes first. getPrivateKey calls this before every decode.
   */
  public static synchronized void init() throws Exception {
    if (rsaKeyFactory == null) {
      rsaKeyFactory = KeyFactory.getInstance("RSA");
    }
  }

  public static PrivateKey getPrivateKey(byte[] encodedKey) throws Exception {
    init();
    return rsaKeyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
  }

  public static byte[] signature(byte[] data, PrivateKey key) throws Exception {
    // A new Signature is created on each call, so no signing state is shared between threads.
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(key);
    signer.update(data);
    return signer.sign();
  }

  public static byte[] hmacsha1Signature(byte[] data, byte[] key) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    return mac.doFinal(data);
  }
}
