package com.aliyun.odps.compiler.meta;

import com.aliyun.odps.compiler.type.Type;

public interface Column {
  String getName();

  /** 列类型 */
  Type getType();

  /**
   * 列的注释
   */
  String getComment();

  boolean isNullable();

  /**
   * This method cannot be called when the column is partition column
   */
  String getDefaultValue();

  /**
   * The id defaults to the column name unless an implementation overrides it.
   */
  default String getId() {
    return getName();
  }
}
