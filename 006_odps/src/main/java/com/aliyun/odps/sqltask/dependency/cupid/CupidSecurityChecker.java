/*
 * Checks permissions by serialising the request map to JSON with JsonHelper and reflectively
 * invoking the static checkPermission, along with the owner and the creator. An exception from
 * loading, from lookup or from the invoked method is logged and rethrown as an
 * AuthenticationException carrying the ODPS-0130013 prefix.
 */
package com.aliyun.odps.sqltask.dependency.cupid;

import com.aliyun.odps.sqltask.AuthenticationException;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.dependency.SecurityChecker;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.Map;

public class CupidSecurityChecker implements SecurityChecker {
  private Logger logger = ConsoleLogger.createLogger();

  @Override
  public void checkPermission(Map<String, String> request, String projectOwner, String objectCreator) {
    try {
      this.getClass().getClassLoader().loadClass("com.aliyun.odps.cupid.requestcupid.SqlTaskWrapperUtil").getMethod("checkPermission", String.class, String.class, String.class).invoke(null, JsonHelper.create().toJson(request), projectOwner, objectCreator);
    } catch (Exception ex) {
      logger.logError("checkPermission failed.", ex);
      throw new AuthenticationException("ODPS-0130013:Authorization exception - " + ex);
    }
  }

  @Override
  public void setFlighting(boolean isFlighting) {

  }
}
