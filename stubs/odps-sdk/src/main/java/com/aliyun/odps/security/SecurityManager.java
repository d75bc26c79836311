/*
 * Stand-in for the service SDK's security (privilege) commands of a project. The local service
 * stand-in has no users or privileges (a sign-in service is not rebuilt): "whoami" answers with
 * the local user; other commands fail. It checks no credentials, so a token it hands out is only an
 * opaque value that names the policy it was asked for.
 */
package com.aliyun.odps.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;

public class SecurityManager {

  private final Odps odps;
  private final String project;

  public SecurityManager(Odps odps, String project) {
    this.odps = odps;
    this.project = project;
  }

  public String runQuery(String query, boolean jsonOutput) throws OdpsException {
    String q = query.trim().toLowerCase();
    if (q.equals("whoami") || q.equals("whoami;")) {
      String user = System.getProperty("user.name").replace("\"", "");
      return jsonOutput ? "{\"DisplayName\": \"" + user + "\", \"SourceIP\": \"127.0.0.1\"}"
                        : "Name: " + user;
    }
    throw new OdpsException("Security command not supported by the local service stand-in: "
                            + query, null, "ODPS-0420095");
  }

  /** Status of a security command run through {@link #run}. */
  public enum AuthorizationQueryStatus {
    RUNNING, TERMINATED, FAILED
  }

  /** A security command run through {@link #run}: the local stand-in runs it at once. */
  public static class AuthorizationQueryInstance {
    private final AuthorizationQueryStatus status;
    private final String result;

    AuthorizationQueryInstance(AuthorizationQueryStatus status, String result) {
      this.status = status;
      this.result = result;
    }

    public boolean isTerminated() {
      return status != AuthorizationQueryStatus.RUNNING;
    }

    public AuthorizationQueryStatus getStatus() {
      return status;
    }

    public String getResult() {
      return result;
    }
  }

  /** Runs a security command; a command that fails gives a FAILED instance holding the error. */
  public AuthorizationQueryInstance run(String query, boolean jsonOutput) {
    try {
      return new AuthorizationQueryInstance(AuthorizationQueryStatus.TERMINATED,
                                            runQuery(query, jsonOutput));
    } catch (OdpsException e) {
      return new AuthorizationQueryInstance(AuthorizationQueryStatus.FAILED, e.getMessage());
    }
  }

  public String generateAuthorizationToken(String policy, String type) throws OdpsException {
    if (policy == null || type == null) {
      throw new OdpsException("policy and type are required");
    }
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString((type + ":" + project + ":" + policy).getBytes(StandardCharsets.UTF_8));
  }
}
