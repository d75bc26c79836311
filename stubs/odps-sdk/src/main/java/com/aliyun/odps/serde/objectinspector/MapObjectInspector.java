/* Stand-in for the service SDK's inspector of a map value. */
package com.aliyun.odps.serde.objectinspector;

public interface MapObjectInspector extends ObjectInspector {

  ObjectInspector getMapKeyObjectInspector();

  ObjectInspector getMapValueObjectInspector();
}
