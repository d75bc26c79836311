/* Stand-in for the service SDK's STRUCT value. */
package com.aliyun.odps.data;

import java.util.List;

import com.aliyun.odps.type.StructTypeInfo;

public interface Struct {
  int getFieldCount();

  String getFieldName(int index);

  Object getFieldValue(int index);

  List<Object> getFieldValues();

  StructTypeInfo getTypeInfo();
}
