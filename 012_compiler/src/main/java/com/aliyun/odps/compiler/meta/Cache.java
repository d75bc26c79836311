/*
 * Describes a stored cache entity: its generating node, backing files, producing job and task,
 * creation time and size estimates.
 */
package com.aliyun.odps.compiler.meta;

import java.util.List;

public interface Cache extends OdpsEntity {
  /**
   * 获取生成该缓存的节点
   */
  String getGenerationNode();
  /** 获取对应的真实存储信息 */
  List<String> getFiles();

  String getJobId();

  String getTaskName();

  long getCreatedTime();

  Double getRowCount();

  Double getSize();

  default MetaData getMetaData() {
    throw new UnsupportedOperationException();
  }

}
