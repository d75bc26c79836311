/*
 * Fetches capability strings from native code. Each public method turns its arguments into JSON
 * with Gson or JsonHelper, then calls one of three static natives and returns its string
 * unchanged. The single-cluster package variant builds a one-entry permission bundle and routes it
 * through the user-defined call.
 */
package com.aliyun.odps.sqltasknative;

import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.dependency.ShenshuClient;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class JniShenshuClient implements ShenshuClient {

  @Override
  public String getPanguPathsCapability(Map<String, Integer> permissionBundle, int timeout,
                                        String extraInfo) {
    // The bundle is sent as a JSON object, so a map of "a" to 1 becomes {"a":1}.
    String permissionBundleJson = new Gson().toJson(permissionBundle);

    return GetPanguPathsCapability(permissionBundleJson, timeout, extraInfo);
  }

  @Override
  public String getClusterHomeCapability(Collection<String> clusters, int timeout,
                                         String extraInfo) {
    // The cluster names are sent as a JSON array, so a collection of "x" and "y" becomes
    // ["x","y"].
    String clusterJson = new Gson().toJson(clusters);

    return GetClusterHomeCapability(clusterJson, timeout, extraInfo);
  }

  @Override
  public String getPackageMetaCapabilityForSingleCluster(String cluster, int timeout,
                                                         String extraInfo) {
    Map<String, Integer> pl = new LinkedHashMap<>();
    pl.put("package://", 1);

    // Passing the already-built JSON string selects the static native overload, not the Map
    // overload below.
    return getUserDefinedCapability(cluster, JsonHelper.create().toJson(pl), timeout, extraInfo);
  }

  @Override
  public String getUserDefinedCapability(String cluster, Map<String, Integer> permissionBundle,
                                         int timeout, String extraInfo) {
    String permissionBundleJson = new Gson().toJson(permissionBundle);

    // Same native call as the package variant, but here the caller supplies the bundle.
    return getUserDefinedCapability(cluster, permissionBundleJson, timeout, extraInfo);
  }

  public static native String GetPanguPathsCapability(String permissionBundleJson, int timeout,
                                                      String extraInfo);

  public static native String GetClusterHomeCapability(String clusterJson, int timeout,
                                                       String extraInfo);

  public static native String getUserDefinedCapability(String cluster,
                                                       String permissionBundleJson, int timeout,
                                                       String extraInfo);
}
