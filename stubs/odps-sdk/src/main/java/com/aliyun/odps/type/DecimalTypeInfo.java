/* Stand-in for the service SDK's DECIMAL(p,s) type description. */
package com.aliyun.odps.type;

public interface DecimalTypeInfo extends PrimitiveTypeInfo {
  int getPrecision();

  int getScale();
}
