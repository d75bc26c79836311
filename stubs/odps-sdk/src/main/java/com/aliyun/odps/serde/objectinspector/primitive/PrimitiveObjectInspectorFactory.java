/* Stand-in for the service SDK's factory of primitive inspectors, one per primitive category. */
package com.aliyun.odps.serde.objectinspector.primitive;

import java.util.EnumMap;
import java.util.Map;

import com.aliyun.odps.serde.objectinspector.PrimitiveObjectInspector;
import com.aliyun.odps.serde.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;

public final class PrimitiveObjectInspectorFactory {

  private static final Map<PrimitiveCategory, PrimitiveObjectInspector> WRITABLE = new EnumMap<>(PrimitiveCategory.class);

  static {
    for (PrimitiveCategory c : PrimitiveCategory.values()) {
      WRITABLE.put(c, new PrimitiveObjectInspector() {
        public PrimitiveCategory getPrimitiveCategory() {
          return c;
        }

        public Category getCategory() {
          return Category.PRIMITIVE;
        }
      });
    }
  }

  private PrimitiveObjectInspectorFactory() {
  }

  public static PrimitiveObjectInspector getPrimitiveWritableObjectInspector(PrimitiveCategory category) {
    return WRITABLE.get(category);
  }
}
