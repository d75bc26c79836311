/*
 * Column metadata for a grouping id: INT typed, with no source expression, and its unique name
 * defaults to its name.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.IntegerType;

class GroupingIdColumnInfo extends ColumnInfo {
  GroupingIdColumnInfo(DataOp from, int index, String name) {
    this(from, index, name, name);
  }

  GroupingIdColumnInfo(DataOp from, int index, String name, String uniqueName) {
    super(from, index, null, name, uniqueName, IntegerType.INT);
  }
}
