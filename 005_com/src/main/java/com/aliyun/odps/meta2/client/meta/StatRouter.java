/*
 * Looks up statistics for one column by name and reports which routing type supplies them.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.compiler.meta.ColumnMetaData;

public interface StatRouter {

  enum Type {
    META_SERVICE,
  }

  Type getType();

  ColumnMetaData getColumnMetaData(String column);

}
