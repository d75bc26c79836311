/*
 * Holds a table's data columns and partition columns as two lists that the getters return as they
 * are; both start empty, so a schema never given columns reports empty lists rather than null.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.google.common.collect.Lists;

import java.util.List;

public class TableSchemaModel implements TableSchema {
  private List<Column> columns = Lists.newArrayList();
  private List<Column> partitionColumns = Lists.newArrayList();

  public void setColumns(List<Column> columns) {
    this.columns = columns;
  }

  public void setPartitionColumns(List<Column> partitionColumns) {
    this.partitionColumns = partitionColumns;
  }

  @Override
  public List<Column> getColumns() {
    return columns;
  }

  @Override
  public List<Column> getPartitionColumns() {
    return partitionColumns;
  }
}
