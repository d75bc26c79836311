/*
 * Adds an Authorization header for accounts that use the x-ali-data-* scheme. An account with a
 * token gets a bearer token and a data-service header and no signature. Other accounts get a
 * signature over a canonical string built from the method, the resource path and the request's
 * x-ali-data- headers. The signature algorithm is chosen by the account's algorithm name.
 */
package com.aliyun.openservices.odps.internal;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.Account;
import com.aliyun.openservices.odps.common.auth.RequestSigner;
import com.aliyun.openservices.odps.common.comm.RequestMessage;

public class AliRequestSigner implements RequestSigner {

  private String httpMethod;
  private String resourcePath;
  private Account account;

  public AliRequestSigner(String httpMethod, String resourcePath, Account account) {
    this.httpMethod = httpMethod;
    this.resourcePath = resourcePath;
    this.account = account;
  }

  @Override
  public void sign(RequestMessage request) throws ClientException {
    // With a token, no canonical string is built and the secret is not used.
    if (account.getToken() != null) {
      request.addHeader(ODPSConstants.HEADER_ODPS_DATA_SERVICE, "ODPS");
      request.addHeader(ODPSConstants.HEADER_ODPS_AUTHORIZATION, "Bearer " + account.getToken());
      return;
    }

    String stringToSign = SignerUtils.buildCanonicalString(httpMethod, resourcePath, request,
                                                           "x-ali-data-");

    String signtype = account.getAlgorithm();
    String signkey = account.getSecret();

    String signature = "";
    try {
    // For rsa, the secret is read as a Base64-encoded private key. For hmac-sha1, the secret's raw
    // bytes are the key. Both results are Base64 URL-safe encoded.
    if (signtype.equals("rsa")) {
      CryptoUtil.init();
      signature = org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(CryptoUtil
          .signature(stringToSign.getBytes(),
                     CryptoUtil.getPrivateKey(org.apache.commons.codec.binary.Base64.decodeBase64(signkey))));
    } else if (signtype.equals("hmac-sha1")) {
      signature = org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(CryptoUtil
          .hmacsha1Signature(stringToSign.getBytes(),
                             signkey.getBytes()));
    } else {
      // An unknown algorithm still produces a header, of the form "<id>:" with an empty signature.
      signature = "";
    }
    } catch (Exception e) {
      e.printStackTrace();
      // The original exception is printed but not attached as the cause.
      throw new ClientException();
    }

    request.addHeader(ODPSConstants.HEADER_ODPS_AUTHORIZATION, account.getId() + ":" + signature);
  }
}
