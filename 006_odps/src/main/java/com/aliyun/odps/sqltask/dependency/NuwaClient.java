package com.aliyun.odps.sqltask.dependency;

import java.io.IOException;

public interface NuwaClient {

  /**
   * 创建或更新nuwa上的文件内容
   *
   * @param clusterName 集群名称
   * @param path        路径
   * @param content     内容
   */
  void createOrUpdateFile(String clusterName, String path, String content) throws IOException;

  /**
   * 删除nuwa上的文件
   *
   * @param clusterName 集群名称
   * @param path        文件路径
   */
  void deleteFile(String clusterName, String path) throws IOException;

  /**
   * 关闭客户端
   */
  void close();
}
