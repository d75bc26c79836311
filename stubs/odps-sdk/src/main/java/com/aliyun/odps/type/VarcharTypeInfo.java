/* Stand-in for the service SDK's VARCHAR(n) type description. */
package com.aliyun.odps.type;

public interface VarcharTypeInfo extends PrimitiveTypeInfo {
  int getLength();
}
