package com.aliyun.odps.sqltask.dependency;

/**
 * Maps projects and paths onto the underlying storage and cluster addresses, and handles isolation
 * packages.
 */
public interface ProjectInfo {

  /**
   * 根据project和volume，convert到底层盘古的路径
   *
   * @param project    项目名称
   * @param volumeName volume名称
   * @param cluster    集群名称
   * @return 底层volume对应的路径
   */
  String getPanguUri(String project, String volumeName, String cluster);

  /**
   * 根据project，convert到底层盘古的路径
   *
   * @param project 项目名称
   * @param cluster 集群名称
   * @return 底层对应的路径
   */
  String getPanguUri(String project, String cluster);

  /**
   * 根据project，获取所属集群的nuwa地址
   *
   * @param project 项目名称
   * @param cluster 集群名称
   * @return nuwa地址
   */
  String getNuwaAddress(String project, String cluster);

  /**
   * 根据原始路径，返回所属的集群名称
   *
   * @param path 原始路径
   * @return 返回所在的集群名称
   */
  String getClusterNameByPath(String path);

  /**
   * 根据原始路径和集群名称，得到生成的对应的隔离包名称
   *
   * @param project      项目名称
   * @param originalPath 原始路径
   * @param clusterName  集群名称
   * @return 生成对应的隔离包名称
   */
  String getIsolationPackageName(String project, String originalPath, String clusterName);

  /**
   * 根据指定的隔离包名称，返回对应的隔离策略
   *
   * @param packageName 指定的包名称
   * @return 隔离包里面的隔离策略
   */
  String processIsolationPackage(String packageName);

}
