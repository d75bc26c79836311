package com.aliyun.openservices.odps.internal;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.Account;
import com.aliyun.openservices.odps.common.auth.RequestSigner;
import com.aliyun.openservices.odps.common.auth.ServiceSignature;
import com.aliyun.openservices.odps.common.comm.RequestMessage;

/**
 * Signs requests for accounts with an access id and key. It builds a canonical string that
 * includes the x-odps- headers and puts "ODPS <id>:<signature>" in Authorization.
 */
public class AliyunRequestSigner implements RequestSigner {

  private String httpMethod;
  private String resourcePath;
  private Account account;

  public AliyunRequestSigner(String httpMethod, String resourcePath, Account account) {
    this.httpMethod = httpMethod;
    this.resourcePath = resourcePath;
    this.account = account;
  }

  @Override
  public void sign(RequestMessage request) throws ClientException {
    String key = account.getSecret();
    String accessId = account.getId();

    // The id and key must both be non-empty to sign.
    if (accessId.length() > 0 && key.length() > 0) {
      String canonicalString = SignerUtils.buildCanonicalString(httpMethod, resourcePath, request,
                                                                ODPSConstants.HEADER_ODPS_PREFIX);
      String signature = ServiceSignature.create().computeSignature(canonicalString, key);
      request.addHeader(ODPSConstants.HEADER_ODPS_AUTHORIZATION, "ODPS " + accessId + ":" + signature);
    } else if (accessId.length() > 0) {
      request.addHeader(ODPSConstants.HEADER_ODPS_AUTHORIZATION, accessId);
    }

  }

}
