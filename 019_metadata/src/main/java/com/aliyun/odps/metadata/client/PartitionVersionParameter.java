/*
 * Carries a table's project, name and id together with a list of partitions, each with a name, id
 * and data version. checkValid throws InvalidParameterException if any of these, or any version
 * field down to the path version's major and minor parts, is null, and if a string field is empty.
 */
package com.aliyun.odps.metadata.client;

import java.util.ArrayList;

import org.apache.hadoop.hive.metastore.api.DataVersion;

class PartitionVersionParameter extends VersionParameterBase {
  public ArrayList<PartitionVersionParameterElement> partitionList;

  public PartitionVersionParameter(String projectName, String tableName, String tableId, ArrayList<PartitionVersionParameterElement> partitionList) {
    this.projectName = projectName;
    this.tableName = tableName;
    this.tableId = tableId;
    this.partitionList = partitionList;

  }
  public void checkValid() {
    checkNotNull(projectName);
    checkNotNull(tableName);
    checkNotNull(tableId);
    checkNotNull(partitionList);
    // An empty list passes, because only the list itself is checked for null.
    for (PartitionVersionParameterElement ele : partitionList) {
      checkNotNull(ele);
      checkNotNull(ele.name);
      checkNotNull(ele.id);
      DataVersion version = ele.version;
      checkNotNull(version);
      checkNotNull(version.lsn);
      checkNotNull(version.txId);
      checkNotNull(version.pathVersion);
      checkNotNull(version.pathVersion.majorVersion);
      checkNotNull(version.pathVersion.minorVersion);
    }

  }
}
