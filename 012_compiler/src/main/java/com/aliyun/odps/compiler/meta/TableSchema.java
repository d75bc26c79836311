/*
 * Table schema split into regular columns and partition columns.
 */
package com.aliyun.odps.compiler.meta;

import java.util.List;

public interface TableSchema {
  List<Column> getColumns();

  List<Column> getPartitionColumns();
}
