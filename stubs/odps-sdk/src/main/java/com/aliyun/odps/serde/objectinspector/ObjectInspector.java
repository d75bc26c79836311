/* Stand-in for the service SDK's description of a UDF value's type: its category. */
package com.aliyun.odps.serde.objectinspector;

public interface ObjectInspector {

  enum Category {
    PRIMITIVE, LIST, MAP, STRUCT
  }

  Category getCategory();
}
