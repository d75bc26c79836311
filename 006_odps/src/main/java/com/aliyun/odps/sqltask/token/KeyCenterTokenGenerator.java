/*
 * Produces signed tokens from an RSA private key given as Base64 PKCS#8 text. The constructor
 * parses the key once and initializes a SHA256withRSA signer, and every later call reuses that
 * signer. Each token signs the id followed by the current time in seconds. The text
 * "signature|id|seconds" is then Base64-encoded as a whole.
 */
package com.aliyun.odps.sqltask.token;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

class KeyCenterTokenGenerator extends TokenGenerator {
  private String encKey;
  private Signature signature;
  private static Charset UTF8 = Charset.forName("UTF-8");

  KeyCenterTokenGenerator(String encKey) {
    this.encKey = encKey;
    try {
      signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(getKey());
    } catch (GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String genWithCurrentTime(String id) {
    // Milliseconds are cut to whole seconds, so 12345678 ms becomes 12345, and that same value is
    // both signed and embedded in the token.
    final long ts = System.currentTimeMillis() / 1000;
    try {
      byte[] signed = sign(id, ts);
      final String token = concat(signed, id, ts);
      return token;
    } catch (SignatureException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  String getName() {
    return "keycenter";
  }

  private byte[] sign(String id, long ts) throws SignatureException {
    // The id and the timestamp are joined with no separator, so id "ab" with ts 12 signs the bytes
    // of "ab12".
    final String dataToSign = id + ts;
    signature.update(dataToSign.getBytes(UTF8));
    // sign() resets the signer to its state right after initSign, which lets the same Signature
    // object sign the next token.
    byte[] signedData = signature.sign();
    return Base64.getEncoder().encode(signedData);
  }

  private static String concat(byte[] signed, String id, long ts) {
    StringBuilder sb = new StringBuilder();
    // The signature is already Base64 text, whose alphabet has no '|', so the separators cannot
    // appear inside it. The whole string is then Base64-encoded a second time.
    sb.append(new String(signed, UTF8)).append("|").append(id).append("|").append(ts);
    String ret = sb.toString();
    byte[] ba = Base64.getEncoder().encode(ret.getBytes(UTF8));
    return new String(ba, UTF8);
  }

  private PrivateKey getKey() throws GeneralSecurityException {
    // encKey must be Base64 of PKCS#8 RSA key bytes. Bad Base64 makes the decoder throw
    // IllegalArgumentException. A bad key throws GeneralSecurityException, which the constructor
    // wraps in RuntimeException.
    byte[] encKeyBytes = Base64.getDecoder().decode(encKey);
    PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(encKeyBytes);
    KeyFactory factory = KeyFactory.getInstance("RSA");
    return factory.generatePrivate(privKeySpec);
  }
}
