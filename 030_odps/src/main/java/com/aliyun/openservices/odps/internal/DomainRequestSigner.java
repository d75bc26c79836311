package com.aliyun.openservices.odps.internal;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.Account;
import com.aliyun.openservices.odps.common.auth.RequestSigner;
import com.aliyun.openservices.odps.common.comm.RequestMessage;

/**
 * Adds a token-based Authorization header only for accounts of type domain, compared
 * case-insensitively, that hold a token. Every other account leaves the request unchanged.
 */
public class DomainRequestSigner implements RequestSigner {

  private String httpMethod;
  private String resourcePath;
  private Account account;

  public DomainRequestSigner(String httpMethod, String resourcePath, Account account) {
    this.httpMethod = httpMethod;
    this.resourcePath = resourcePath;
    this.account = account;
  }

  @Override
  public void sign(RequestMessage request) throws ClientException {

    if( (!account.getType().equalsIgnoreCase(ODPSConstants.ODPS_ACCOUNT_TYPE_DOMAIN))
      || (account.getToken() == null)  ) {
      return;
    }

      // The type is written as the account stores it, so "Domain" with token "t" gives
      // "account_provider:Domain,access_token:t".
      String authorization = "account_provider:"
              + account.getType()
              + ",access_token:"
              + account.getToken();

      request.addHeader(ODPSConstants.HEADER_ODPS_AUTHORIZATION,authorization);

      return;
    }
}
