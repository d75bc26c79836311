/* Stand-in for the service SDK's STRUCT<name:T,...> type description. */
package com.aliyun.odps.type;

import java.util.List;

public interface StructTypeInfo extends TypeInfo {
  List<String> getFieldNames();

  List<TypeInfo> getFieldTypeInfos();

  int getFieldCount();
}
