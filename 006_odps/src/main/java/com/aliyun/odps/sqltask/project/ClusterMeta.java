package com.aliyun.odps.sqltask.project;

import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Maps each lowercased cluster name to that cluster's attribute map. Lookups lowercase the name
 * too and can check availability through the STATUS attribute.
 */
public class ClusterMeta {

  // Map<ClusterName, <attr, value>>
  HashMap<String, Map<String, String >> internal = new HashMap<>();

  public void put(String cluster, Map<String, String> value) {
    String lowerCaseCluster = ProjectMetaUtil.ToLowerCaseString(cluster);
    internal.put(lowerCaseCluster, value);
  }

  public String getAttr(String cluster, String key) {
    return getAttr(cluster, key, false);
  }

  /**
   * With checkClusterAvailable, a non-empty STATUS other than the exact string "NORNAL" throws,
   * while a missing or empty STATUS passes. An unknown cluster or a missing key gives null.
   */
  public String getAttr(String cluster, String key, boolean checkClusterAvailable) {
    String lowerCaseCluster = ProjectMetaUtil.ToLowerCaseString(cluster);
    if (!internal.containsKey(lowerCaseCluster))
      return null;
    Map<String, String> v1 = internal.get(lowerCaseCluster);
    if (checkClusterAvailable) {
      String status = v1.get("STATUS");
      if (status != null
          && !status.isEmpty()
          && !Objects.equals(status, "NORNAL")) {
        throw new OdpsSqlTaskException("Cluster " + cluster + " currently not available.");
      }
    }
    if (v1.containsKey(key))
      return v1.get(key);
    return null;
  }

  /**
   * Returns a new empty map when the settings attribute is missing or empty, whereas
   * ClusterInfo.getSettingsValue returns null in that case.
   */
  public Map<String, String> getSettings(String cluster) {
    String settings = getAttr(cluster, "settings");
    if (settings == null || settings.isEmpty())
      return new HashMap<>();
    return JsonHelper.create().fromJson(settings, Map.class);
  }

  /**
   * Both views are backed by the internal map, so removals through them change this object.
   */
  public Set<Map.Entry<String, Map<String, String>>> entrySet() {
    return internal.entrySet();
  }

  public Set<String> keySet() {
    return internal.keySet();
  }

  public static ClusterMeta localRunClusterMeta = new ClusterMeta();
}
