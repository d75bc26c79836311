/*
 * Carries one table's project, name, id and data version. checkValid throws
 * InvalidParameterException when any of these is null or an empty string, or when the version's
 * lsn, txId, path version or its major and minor parts are null.
 */
package com.aliyun.odps.metadata.client;

import org.apache.hadoop.hive.metastore.api.DataVersion;

class TableVersionParameter extends VersionParameterBase {
  public DataVersion version;

  public TableVersionParameter(String projectName, String tableName, String tableId, DataVersion version) {
      this.projectName = projectName;
      this.tableName = tableName;
      this.tableId = tableId;
      this.version = version;
  }

  public void checkValid() {
    checkNotNull(projectName);
    checkNotNull(tableName);
    checkNotNull(tableId);
    checkNotNull(version);
    checkNotNull(version.lsn);
    checkNotNull(version.txId);
    checkNotNull(version.pathVersion);
    checkNotNull(version.pathVersion.majorVersion);
    checkNotNull(version.pathVersion.minorVersion);
  }
}
