/*
 * Runs a permission check in native code. The request map and the owner and creator parameters go
 * to SecurityCheckerJniWrapper as JSON. The JSON reply is logged and parsed into a status and an
 * error message. Any status other than "success" raises AuthenticationException, while the
 * flighting switch is forwarded unchanged.
 */
package com.aliyun.odps.sqltasknative;

import com.aliyun.odps.sqltask.AuthenticationException;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.dependency.SecurityChecker;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.Map;
import java.util.Objects;

public class JniSecurityChecker implements SecurityChecker {
  /**
   * Builds its own JniLogger instead of taking the provider's logger.
   */
  Logger logger = new JniLogger();


  static class SecurityCheckResult {
    String status;
    String errorMsg;
  }

  @Override
  public void checkPermission(Map<String, String> request, String projectOwner, String objectCreator) {
    // Only the owner and creator are set here; the other parameter fields stay null.
    SecurityCheckerJniWrapper.SecurityHelperParameters parameters = new SecurityCheckerJniWrapper.SecurityHelperParameters();
    parameters.objectCreator = objectCreator;
    parameters.projectOwner = projectOwner;
    final String securityResultStr = SecurityCheckerJniWrapper.checkPermission(
        JsonHelper.create().toJson(request),
        JsonHelper.create().toJson(parameters));

    logger.logInfo("SecurityCheckResult : %s", securityResultStr);
    final SecurityCheckResult securityCheckResult = JsonHelper.create().fromJson(securityResultStr, SecurityCheckResult.class);

    // Objects.equals keeps a missing status from throwing and counts it as a failure, with the
    // native error message appended to the fixed prefix.
    if (!Objects.equals(securityCheckResult.status, "success")) {
      throw new AuthenticationException("ODPS-0130013:Authorization exception - " +
                                                securityCheckResult.errorMsg);
    }
  }

  @Override
  public void setFlighting(boolean isFlighting) {
    SecurityCheckerJniWrapper.setFlighting(isFlighting);
  }
}
