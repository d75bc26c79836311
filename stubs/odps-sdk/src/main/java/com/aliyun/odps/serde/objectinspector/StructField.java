/* Stand-in for the service SDK's named field of a struct inspector. */
package com.aliyun.odps.serde.objectinspector;

public interface StructField {

  String getFieldName();

  ObjectInspector getFieldObjectInspector();
}
