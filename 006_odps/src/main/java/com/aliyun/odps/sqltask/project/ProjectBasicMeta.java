package com.aliyun.odps.sqltask.project;

/**
 * The basic meta of a project: name, owner, project group, creation time (epoch seconds) and
 * default cluster.
 * Its data lives on each cluster under the cluster's Pangu path.
 */
public class ProjectBasicMeta {
  public String name;
  public String creator;
  public String groupName;
  public Long createTime;
  public String defaultCluster;

  /** pangu://[volume@]nuwa-address/pangu-path/project/ of the project on a cluster. */
  public String getHomeDir(String cluster, String volume) {
    // A cluster with no pangupath attribute uses the root "/".
    String panguPath = ServerMetaManager.getClusterConfigInfo().getAttr(cluster, "pangupath");
    if (panguPath == null) {
      panguPath = "/";
    }
    return "pangu://" + (volume == null || volume.isEmpty() ? "" : volume + "@")
        + ClusterInfo.getNuwaAddress(cluster) + (panguPath.endsWith("/") ? panguPath : panguPath + "/")
        + name + "/";
  }

  public String getHomeDir(String cluster) {
    return getHomeDir(cluster, null);
  }
}
