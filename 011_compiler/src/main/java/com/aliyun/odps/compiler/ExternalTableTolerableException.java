/*
 * StorageHandlerException subtype that passes its table and message to the superclass.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Table;

class ExternalTableTolerableException extends StorageHandlerException {

  Table table;

  ExternalTableTolerableException(Table table, String message) {
    super(table, message);
  }

}
