/* Stand-in for the service SDK's inspector of a primitive value. */
package com.aliyun.odps.serde.objectinspector;

public interface PrimitiveObjectInspector extends ObjectInspector {

  enum PrimitiveCategory {
    BOOLEAN, LONG, DOUBLE, STRING, DATETIME, DECIMAL
  }

  PrimitiveCategory getPrimitiveCategory();
}
