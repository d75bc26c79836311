package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Table;

/**
 * The storage handler of an external table failed for that table.
 */
class StorageHandlerException extends RuntimeException {

  /**
   * The table whose storage handler failed.
   */
  final Table table;

  StorageHandlerException(Table table, String message) {
    super(message);
    this.table = table;
  }
}
