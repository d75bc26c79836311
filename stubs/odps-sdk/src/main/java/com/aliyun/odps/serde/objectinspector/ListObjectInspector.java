/* Stand-in for the service SDK's inspector of an array value. */
package com.aliyun.odps.serde.objectinspector;

public interface ListObjectInspector extends ObjectInspector {

  ObjectInspector getListElementObjectInspector();
}
