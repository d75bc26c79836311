/* Stand-in for the service SDK's local-run table description: project, table, columns, partition columns. */
package com.aliyun.odps.local.common;

import com.aliyun.odps.Column;

public class TableMeta {

  private String projName;
  private String tableName;
  private Column[] cols;
  private Column[] partitions;

  public TableMeta(String projName, String tableName, Column[] cols) {
    this(projName, tableName, cols, null);
  }

  public TableMeta(String projName, String tableName, Column[] cols, Column[] partitions) {
    this.projName = projName;
    this.tableName = tableName;
    this.cols = cols;
    this.partitions = partitions;
  }

  public String getProjName() {
    return projName;
  }

  public String getTableName() {
    return tableName;
  }

  public Column[] getCols() {
    return cols;
  }

  public void setCols(Column[] cols) {
    this.cols = cols;
  }

  public Column[] getPartitions() {
    return partitions;
  }

  public void setPartitions(Column[] partitions) {
    this.partitions = partitions;
  }
}
