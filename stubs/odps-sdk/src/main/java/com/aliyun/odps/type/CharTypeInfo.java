/* Stand-in for the service SDK's CHAR(n) type description. */
package com.aliyun.odps.type;

public interface CharTypeInfo extends PrimitiveTypeInfo {
  int getLength();
}
