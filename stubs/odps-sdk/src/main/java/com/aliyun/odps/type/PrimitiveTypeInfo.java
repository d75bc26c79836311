/* Stand-in for the service SDK's primitive type description. */
package com.aliyun.odps.type;

public interface PrimitiveTypeInfo extends TypeInfo {
}
