/* Stand-in for the service SDK's table resource: a resource naming a table (and partition). */
package com.aliyun.odps;

public class TableResource extends Resource {

  private String sourceTable;
  private String sourceProject;
  private PartitionSpec sourcePartition;

  public TableResource(String tableName) {
    this(tableName, null, null);
  }

  public TableResource(String tableName, String projectName) {
    this(tableName, projectName, null);
  }

  public TableResource(String tableName, String projectName, PartitionSpec partition) {
    super(Type.TABLE);
    this.sourceTable = tableName;
    this.sourceProject = projectName;
    this.sourcePartition = partition;
  }

  @Override
  String getTarget() {
    return (sourceProject == null ? "" : sourceProject + ".") + sourceTable
           + (sourcePartition == null ? "" : "/" + sourcePartition);
  }
}
