/*
 * Resolves a project's storage home directories and cluster addresses from ProjectMetaUtil
 * metadata and ClusterInfo. A null or empty cluster name falls back to the project's default
 * cluster, except in the volume lookup, which requires an explicit cluster. Lookups that cannot be
 * satisfied raise OdpsSqlTaskException instead of returning null.
 */
package com.aliyun.odps.sqltask.dependency.cupid;

import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.dependency.ProjectInfo;
import com.aliyun.odps.sqltask.project.ClusterInfo;
import com.aliyun.odps.sqltask.project.ProjectBasicMeta;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;

public class CupidProjectInfo implements ProjectInfo {
  @Override
  public String getIsolationPackageName(String clusterName, String projectName, String sessionIsolationEnable) {
    return "ProjectInfoHack";
  }

  @Override
  public String processIsolationPackage(String isolationPackage) {
    return "ProjectInfoHack";
  }

  @Override
  public String getPanguUri(String project, String cluster) {
    ProjectBasicMeta projectBasicMeta = ProjectMetaUtil.getProjectBasicMeta(project);
    // Null and "" are treated alike; for example, getPanguUri("p", "") returns the home directory
    // of p's default cluster.
    String ret = projectBasicMeta.getHomeDir((cluster == null || cluster.isEmpty()) ?
      projectBasicMeta.defaultCluster : cluster);
    return ret;
  }

  @Override
  public String getPanguUri(String project, String cluster, String volume) {
    // A null or empty volume behaves exactly like the two-argument form.
    if (volume != null && (!volume.isEmpty())) {
      //If invoker has specified volume tier, we need project name, cluster name
      if ((cluster == null || cluster.isEmpty())) {
        // There is no default-cluster fallback here, so a volume with a null or empty cluster
        // always fails.
        throw new OdpsSqlTaskException("getPanguUri with volume, cluster should not been empty of project '" + project + "'");
      }
      ProjectBasicMeta projectBasicMeta = ProjectMetaUtil.getProjectBasicMeta(project);
      return projectBasicMeta.getHomeDir(cluster, volume);
    } else {
      return getPanguUri(project, cluster);
    }
  }

  @Override
  public String getNuwaAddress(String project, String clusterName) {
    if (clusterName == null || clusterName.isEmpty()) {
      // If invoker has not specified cluster name, we try to use the default cluster
      clusterName = ProjectMetaUtil.getProjectBasicMeta(project).defaultCluster;
    }
    String nuwaAddress = ClusterInfo.getNuwaAddress(clusterName);
    // A null address from ClusterInfo is turned into an exception that names the project and the
    // cluster that was actually used.
    if (nuwaAddress == null) {
      throw new OdpsSqlTaskException("No nuwa address found as to the pbm: ('" + project + "','" + clusterName + "')");
    }
    return nuwaAddress;
  }

  @Override
  public String getClusterNameByPath(String path) {
    return ClusterInfo.getClusterNameByPath(path);
  }
}
