package com.aliyun.odps.compiler;

/**
 * An operator that reads or writes a stored table.
 */
public interface TableOp {

  String getProject();

  String getTableName();

  TableTypeInfo getTableTypeInfo();

  /**
   * A setter, so type info can be attached after the operator is built.
   */
  void setTableTypeInfo(TableTypeInfo tableTypeInfo);
}
