/*
 * StorageHandlerException subtype that passes its table and message to the superclass.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Table;

class ExternalTableNotFoundException extends StorageHandlerException {

  Table table;

  ExternalTableNotFoundException(Table table, String message) {
    super(table, message);
  }

}
