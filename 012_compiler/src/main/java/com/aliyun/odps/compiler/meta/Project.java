package com.aliyun.odps.compiler.meta;

import com.aliyun.odps.PartitionSpec;

import java.util.Map;

/**
 * A project and its tables, functions, resources and parameters.
 */
public interface Project extends OdpsEntity {
  Tables getTables();

  Functions getFunctions();

  Resources getResources();

  Map<String, String> getParameters();

  /**
   * Return the hbo plan matched by planKey if possible, otherwise return null.
   *
   * @param planKey planKey used to be matched
   * @return the hbo plan if matched, otherwise null.
   */
  HboPlan getHboPlan(String planKey);

  default String getTableSinkPath(String displayTableName, PartitionSpec partitionSpec, Boolean isOverWrite) {
    throw new UnsupportedOperationException();
  }

}
