/* Stand-in for the service SDK's MAP<K,V> type description. */
package com.aliyun.odps.type;

public interface MapTypeInfo extends TypeInfo {
  TypeInfo getKeyTypeInfo();

  TypeInfo getValueTypeInfo();
}
