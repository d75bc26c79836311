/* Stand-in for the service SDK's inspector of a struct value. */
package com.aliyun.odps.serde.objectinspector;

import java.util.List;

public interface StructObjectInspector extends ObjectInspector {

  List<? extends StructField> getAllStructFieldRefs();
}
