package com.aliyun.odps.compiler.meta;

public interface TableConstants {

  /**
   * Using in Hive metastore to roundtrip hive compatibility data into ODPS
   */
  String STORAGE_HANDLER_PROP = "storage_handler";
}
