/*
 * Obtains capability strings from static methods of a class loaded by name, passing permission
 * bundles to them as JSON text. The public map-based method serialises its bundle with Gson. The
 * package-meta method builds a fixed one-entry bundle and serialises it with JsonHelper. Both then
 * call the private string overload. Every reflective call logs any failure and returns null, so
 * callers must check for null.
 */
package com.aliyun.odps.sqltask.dependency.cupid;

import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.dependency.ShenshuClient;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CupidShenshuClient implements ShenshuClient {
  private Logger logger = ConsoleLogger.createLogger();

  @Override
  public String getPanguPathsCapability(Map<String, Integer> permissionBundle, int expireInHours, String relativeId) {
    try {
      String permissionBundleJson = new Gson().toJson(permissionBundle);
      return (String)this.getClass().getClassLoader().loadClass("com.aliyun.odps.cupid.requestcupid.SqlTaskWrapperUtil").getMethod("getPanguPathsCapability", String.class, int.class, String.class).invoke(null, permissionBundleJson, expireInHours, relativeId);
    } catch (Exception ex) {
      logger.logError("getPanguPathsCapability failed.", ex);
      return null;
    }
  }

  @Override
  public String getClusterHomeCapability(Collection<String> clusters, int expireInHours, String relativeId) {
    try {
      // The cluster collection is passed through unserialised; the lookup matches the target's
      // Collection parameter type.
      return (String)this.getClass().getClassLoader().loadClass("com.aliyun.odps.cupid.requestcupid.SqlTaskWrapperUtil").getMethod("getClusterHomeCapability", Collection.class, int.class, String.class).invoke(null, clusters, expireInHours, relativeId);
    } catch (Exception ex) {
      logger.logError("getClusterHomeCapability failed.", ex);
      return null;
    }
  }

  @Override
  public String getPackageMetaCapabilityForSingleCluster(String clusterName, int expireInHours, String relativeId) {
    Map<String, Integer> pl = new LinkedHashMap<>();
    pl.put("package://", 1);
    return getUserDefinedCapability(clusterName, JsonHelper.create().toJson(pl), expireInHours, relativeId);
  }

  @Override
  public String getUserDefinedCapability(String cluster, Map<String, Integer> permissionBundle, int expireInHours, String relativeId) {
    String permissionBundleJson = new Gson().toJson(permissionBundle);
    return getUserDefinedCapability(cluster, permissionBundleJson, expireInHours, relativeId);
  }

  /**
   * Takes the bundle as already-serialised JSON; getMethod must match the exact signature (String,
   * String, int, String), and the boxed expireInHours is unboxed by invoke.
   */
  private String getUserDefinedCapability(String cluster, String permissionBundle, int expireInHours, String relativeId) {
    try {
      return (String)this.getClass().getClassLoader().loadClass("com.aliyun.odps.cupid.requestcupid.SqlTaskWrapperUtil").getMethod("getUserDefinedCapability", String.class, String.class, int.class, String.class).invoke(null, cluster, permissionBundle, expireInHours, relativeId);
    } catch (Exception ex) {
      logger.logError("getUserDefinedCapability failed.", ex);
      return null;
    }
  }
}
