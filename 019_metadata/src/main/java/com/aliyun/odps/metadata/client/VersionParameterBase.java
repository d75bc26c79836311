/*
 * Holds the project, table name and table id shared by the table and partition version parameters.
 * It also provides the null checks they use and accessors for names normalized by
 * HiveMetastoreClient.FormatTableName.
 */
package com.aliyun.odps.metadata.client;

import java.security.InvalidParameterException;

class VersionParameterBase {
  public String projectName;
  public String tableName;
  public String tableId;

  static void checkNotNull(Object obj) {
    if (obj == null) {
      throw new InvalidParameterException("checkNotNull param cannot be null");
    }
  }

  /**
   * Overload resolution picks this version for String arguments, so an empty string fails as well
   * as null.
   */
  static void checkNotNull(String str) {
    if (str == null || str.length() <= 0) {
      throw new InvalidParameterException("checkNotNull param cannot be null");
    }
  }

  public String getFormatedProjectName() {
    return HiveMetastoreClient.FormatTableName(this.projectName, this.tableName)[0];
  }

  public String getFormatedTableName() {
    return HiveMetastoreClient.FormatTableName(this.projectName, this.tableName)[1];
  }
}
