/* Stand-in for the service SDK's ARRAY<T> type description. */
package com.aliyun.odps.type;

public interface ArrayTypeInfo extends TypeInfo {
  TypeInfo getElementTypeInfo();
}
