/*
 * Stand-in for the service SDK's project security manager. The sign-in and authorization service
 * can't be had; the local service stand-in checks no credentials, so a token it hands out is only
 * an opaque value that names the policy it was asked for.
 */
package com.aliyun.odps.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;

public class SecurityManager {

  private final String project;

  public SecurityManager(Odps odps, String project) {
    this.project = project;
  }

  public String generateAuthorizationToken(String policy, String type) throws OdpsException {
    if (policy == null || type == null) {
      throw new OdpsException("policy and type are required");
    }
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString((type + ":" + project + ":" + policy).getBytes(StandardCharsets.UTF_8));
  }
}
