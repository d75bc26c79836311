/*
 * Walks a SQL action tree and, for each Fuxi action whose status is ACTION_INIT or JOB_REGISTERED,
 * registers a signing-token request with one shared TokenRefresher before descending into its
 * children. Other action types only pass through the inherited child walk. Each request combines
 * the context user, a TTL flag, a token path under the cluster's Nuwa address and a user-defined
 * capability fetched from the Shenshu client. close closes the refresher that holds every
 * registration this scanner made.
 */
package com.aliyun.odps.sqltask.operation;

import com.aliyun.odps.sqltask.OdpsCapabilityHelper;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.JobPlan;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.aliyun.odps.sqltask.dependency.ShenshuClient;
import com.aliyun.odps.sqltask.operation.action.FuxiAction;
import com.aliyun.odps.sqltask.token.TokenRefresher;

import java.io.Closeable;
import java.util.HashMap;

class TokenRefreshingScanner extends SqlActionScanner<Void, Void>
        implements Closeable {

  private TokenRefresher refresher;

  /**
   * Name of a TokenRefresher.Authority constant, matched after upper-casing each time a request is
   * built.
   */
  private String authorityName;

  TokenRefreshingScanner(String authorityName) {
    this.authorityName = authorityName;
    refresher = new TokenRefresher();
  }

  @Override
  public Void visit(FuxiAction fuxiAction, Void aVoid) {
    Context ctx = Context.getInstance();
    if (isActionStartOrStartFromFailover(fuxiAction)) {
      String clusterNuwa = fuxiAction.mNuwaAddr;
      String fuxiJobUser = DependencyProvider.getDependencyFactory().getGlobalFlag()
          .getStringValue("odps_executer_fuxiJob_user");
      String accessName = fuxiAction.generateAccessName(fuxiJobUser, ctx.getTaskId());

      TokenRefresher.Request request = createTokenRequest(ctx, authorityName, clusterNuwa,
          accessName);
      refresher.registerRequest(request);
      
    }

    // Registration happens before the super call, so a Fuxi action registers before any Fuxi
    // action beneath it.
    return super.visit(fuxiAction, aVoid);
  }

  @Override
  public void close() {
    refresher.close();
  }

  private boolean isActionStartOrStartFromFailover(FuxiAction action) {
    return action.getStatus() == JobPlan.SqlActionStates.ACTION_INIT
        || action.getStatus() == JobPlan.SqlActionStates.JOB_REGISTERED;
  }

  private TokenRefresher.Request createTokenRequest(
          Context context, String authorityName,
          String nuwaAddr, String accessName) {
    // Enum.valueOf throws IllegalArgumentException if the upper-cased name matches no authority
    // constant.
    TokenRefresher.Authority authority = TokenRefresher.Authority.valueOf(authorityName
            .toUpperCase());
    String userId = context.getUser();
    GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
    int ttl = globalFlag.getIntValue("odps_impersonate_signing_token_ttl");
    String tokenNuwaAddr = generateTokenNuwaAddress(authority, nuwaAddr, accessName);

    /* add capability for signing token Nuwa address */
    String nuwaAddrForSign = generateTokenNuwaAddressForSigningCap(accessName);

    // retrieve user defined capability; add two capability entries, without-ending-/ and with-ending-/
    ShenshuClient shenshu = DependencyProvider.getDependencyFactory().getShenshuClient();
    HashMap<String, Integer> permissions = new HashMap<String, Integer>();
    permissions.put(nuwaAddrForSign, 1);
    permissions.put(nuwaAddrForSign + "/", 1);

    int expireInHours = OdpsCapabilityHelper.getExpreHours();
    String relativeId = OdpsCapabilityHelper
        .generateReletiveId("Odps", context.getProjectName(),
            context.getUser(), "SQL", context.getInstanceId());

    // The cluster name is the address up to its first colon, so "c1:10240" gives "c1"; an address
    // with no colon, or one that starts with a colon, is used whole.
    int pos = nuwaAddr.indexOf(":");
    String clusterName = null;
    if (pos > 0) {
      clusterName = nuwaAddr.substring(0, pos);
    } else {
      clusterName = nuwaAddr;
    }

    String capability = shenshu.getUserDefinedCapability(clusterName,
            permissions, expireInHours, relativeId);
    TokenRefresher.Request request = new TokenRefresher.Request(userId, ttl, tokenNuwaAddr, authority,
            capability);
    return request;
  }

  private String generateTokenNuwaAddress(
      TokenRefresher.Authority authority, String nuwaAddr, String accessName) {
    StringBuilder sb = new StringBuilder();
    sb.append("nuwa://").append(nuwaAddr);

    if (!nuwaAddr.endsWith("/")) {
      sb.append("/");
    }

    sb.append(accessName)
        .append("/token_")
        .append(authority.name().toLowerCase());

    return sb.toString();
  }

  /**
   * Builds the address named in the capability from the access name alone, with no cluster part.
   */
  private String generateTokenNuwaAddressForSigningCap(String accessName) {
    StringBuilder sb = new StringBuilder();
    sb.append("nuwa://").append(accessName);
    return sb.toString();
  }

}
