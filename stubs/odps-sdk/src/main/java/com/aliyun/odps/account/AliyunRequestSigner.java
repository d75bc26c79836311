/*
 * Stand-in for the service SDK's request signer: adds an Authorization header holding an
 * HMAC-SHA1 (base64) of the method, content headers, date and resource, keyed by the access key.
 */
package com.aliyun.odps.account;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.aliyun.odps.commons.transport.Request;

public class AliyunRequestSigner {

  private final String accessId;
  private final String accessKey;

  public AliyunRequestSigner(String accessId, String accessKey) {
    this.accessId = accessId;
    this.accessKey = accessKey;
  }

  public void sign(String resource, Request req) {
    Map<String, String> h = req.getHeaders();
    String toSign = req.getMethod().name() + "\n" + h.getOrDefault("Content-MD5", "") + "\n"
                    + h.getOrDefault("Content-Type", "") + "\n" + h.getOrDefault("Date", "") + "\n"
                    + resource;
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(accessKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      String sig = Base64.getEncoder()
          .encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
      req.setHeader("Authorization", "ODPS " + accessId + ":" + sig);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
