/*
 * Resolves nuwa addresses, settings, cluster names and volume names from the cluster metadata in
 * the global cache. Path lookups cut the path at the first space or control character and parse
 * the rest as a URI. They then take either the host, matched against each cluster's nuwa
 * attribute, or the volume from the user-info part. URI syntax errors are rethrown as
 * OdpsSqlTaskException.
 */
package com.aliyun.odps.sqltask.project;

import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.cache.CacheExecutor;
import com.aliyun.odps.sqltask.cache.CacheType;
import com.aliyun.odps.sqltask.cache.GlobalCacheSystem;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Set;

public class ClusterInfo {
  public static String getNuwaAddress(String cluster) {
    cluster = ProjectMetaUtil.ToLowerCaseString(cluster);
    ClusterMeta clusterMeta = getCachedClusterMeta();
    return clusterMeta.getAttr(cluster, "nuwa");
  }

  /**
   * The settings attribute holds a JSON object, and the key is lowercased before lookup. Returns
   * null when the cluster has no settings attribute or the key is absent.
   */
  public static String getSettingsValue(String cluster, String key) {
    cluster = ProjectMetaUtil.ToLowerCaseString(cluster);
    ClusterMeta clusterMeta = getCachedClusterMeta();
    String settingsStr = clusterMeta.getAttr(cluster, "settings");
    if (settingsStr == null)
      return null;
    Map<String, String> settings = JsonHelper.create().fromJson(settingsStr, Map.class);
    return settings.get(ProjectMetaUtil.ToLowerCaseString(key));

  }


  public static String getClusterNameByPath(String path) {
    try {
      int i;
      // If no space or control character occurs, i ends at path.length() and the whole path is
      // parsed.
      for (i = 0; i < path.length(); i++) {
        char c = path.charAt(i);
        if (Character.isSpaceChar(c) || Character.isISOControl(c)) {
          break;
        }
      }
      //简单认为空格、控制字符后面的都是干扰，被忽略
      URI uri = new URI(path.substring(0, i));
      return getClusterNameByNuwa(extractHost(uri));
    } catch (URISyntaxException e) {
      throw new OdpsSqlTaskException(e);
    }
  }

  public static String getVolumeNameByPath(String path) {
    try {
      int i;
      for (i = 0; i < path.length(); i++) {
        char c = path.charAt(i);
        if (Character.isSpaceChar(c) || Character.isISOControl(c)) {
          break;
        }
      }
      //简单认为空格、控制字符后面的都是干扰，被忽略
      URI uri = new URI(path.substring(0, i));
      return extractVolume(uri);
    } catch (URISyntaxException e) {
      throw new OdpsSqlTaskException(e);
    }
  }

  /**
   * Matching is by substring, and the first cluster in the map's iteration order whose nuwa
   * address contains the host wins. The result is upper-cased, and no availability check is made.
   */
  private static String getClusterNameByNuwa(String nuwaAddr) {
    ClusterMeta cachedClusterMeta = getCachedClusterMeta();
    Set<String> clusters = cachedClusterMeta.keySet();
    for (String cluster : clusters) {
      String nuwaAddress = cachedClusterMeta.getAttr(cluster, "nuwa", false);
      if (nuwaAddress != null) {
        if (nuwaAddress.contains(nuwaAddr)) {
          return ProjectMetaUtil.toUpperCaseString(cluster);
        }
      }
    }

    throw new OdpsSqlTaskException(
        "Can not find the cluster with the nuwa: " + nuwaAddr + " " + JsonHelper.create().toJson(cachedClusterMeta));
  }

  /**
   * Passes ServerMetaManager::getClusterConfigInfo as the loader under key "system" and type
   * CLUSTER_SETTING.
   */
  private static ClusterMeta getCachedClusterMeta() {
    return CacheExecutor.get(GlobalCacheSystem.getInstance(), "system", CacheType.CLUSTER_SETTING,
        ServerMetaManager::getClusterConfigInfo
    );
  }

  /**
   * Returns null for a null or relative URI. When getHost is null, the authority is parsed by
   * hand: the user info up to '@' and a ':port' suffix are removed, so "u@my_host:99" gives
   * "my_host", and an authority ending in '@' gives null.
   */
  public static String extractHost(URI uri) {
    if (uri == null) {
      return null;
    }

    String target = null;

    if (uri.isAbsolute()) {
      String host = uri.getHost();
      if (host == null) {
        // fall back to parsing the authority by hand
        host = uri.getAuthority();
        if (host != null) {
          int at = host.indexOf('@');  // strip off user-info
          if (at >= 0) {
            if (host.length()>(at+1)){
              host = host.substring(at + 1);
            }else{
              host = null;
            }
          }
          if (host!=null){
            // make sure we're not including the port in the host
            int colon = host.indexOf(':');
            if (colon >= 0) {
              int pos = colon + 1;
              int len = 0;
              while (pos < host.length() && Character.isDigit(host.charAt(pos))) {
                pos++;
                len++;
              }
              host = host.substring(0, colon);
            }
          }
        }
      }

      if (host != null) {
        target = host;
      }
    }

    return target;
  }

  /**
   * Falls back to the authority when getUserInfo is null, as it is for authorities that URI could
   * not parse as server-based. An '@' at position zero gives null.
   */
  public static String extractVolume(URI uri) {
    if (uri == null || !uri.isAbsolute()) {
      return null;
    }
    String volume = uri.getUserInfo();
    if (volume != null && !volume.isEmpty()) {
      return volume;
    }
    String authority = uri.getAuthority();
    if (authority == null || authority.isEmpty() || !authority.contains("@")) {
      return null;
    }
    int at = authority.indexOf('@');
    if (at > 0) {
      return authority.substring(0, at);
    }
    return null;
  }
}
