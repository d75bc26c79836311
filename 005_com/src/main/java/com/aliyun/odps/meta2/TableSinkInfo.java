/*
 * Holder for a sink's table name, overwrite flag and partition spec, all set in the constructor;
 * isOverwrite returns a Boolean that may be null.
 */
package com.aliyun.odps.meta2;

import com.aliyun.odps.PartitionSpec;

public class TableSinkInfo {

    public String getTableName() {
      return tableName;
    }

    public Boolean isOverwrite() {
      return isOverwrite;
    }

    public PartitionSpec getPartSpec() {
      return partSpec;
    }

    /**
     * Package-private and non-final, so code in the same package can change these fields after
     * construction.
     */
    Boolean isOverwrite;
    String tableName;
    PartitionSpec partSpec;

    public TableSinkInfo(Boolean isOverwrite, String tableName, PartitionSpec partSpec) {
      this.isOverwrite = isOverwrite;
      this.tableName = tableName;
      this.partSpec = partSpec;
    }
}
