package com.aliyun.odps.sqltask.dependency;

/**
 * 任务资源分发相关的操作
 */
public interface TaskResourceHelper {
  /**
   * 设置temp_cache的副本数
   * @param num 副本数
   */
  void setTempCacheReplica(int num);

  /**
   * 分发资源
   */
  void distributeResources();

  /**
   * 分发一个item的本地cache
   * @param tableId 作为cache的表的id
   * @param item cache相关的信息
   */
  void distributeLocalCacheItem(String tableId, DistCacheItem item);

  /**
   * When doCopy is true the content at link is copied to localPath.
   */
  class DistCacheItem {
    // 本地路径
    String localPath;
    // 类型
    String type;
    // 链接
    String link;
    // 是否是临时文件
    boolean isTemp;
    // 是否要从link复制到本地路径
    boolean doCopy;
  }
}
