/* Stand-in for the service SDK's type description: a type's name and its OdpsType. */
package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

public interface TypeInfo {
  String getTypeName();

  OdpsType getOdpsType();
}
