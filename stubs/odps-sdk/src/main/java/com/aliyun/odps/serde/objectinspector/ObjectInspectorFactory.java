/* Stand-in for the service SDK's factory of list, map and struct inspectors. */
package com.aliyun.odps.serde.objectinspector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ObjectInspectorFactory {

  private ObjectInspectorFactory() {
  }

  public static ListObjectInspector getStandardListObjectInspector(ObjectInspector element) {
    return new ListObjectInspector() {
      public ObjectInspector getListElementObjectInspector() {
        return element;
      }

      public Category getCategory() {
        return Category.LIST;
      }
    };
  }

  public static MapObjectInspector getStandardMapObjectInspector(ObjectInspector key, ObjectInspector value) {
    return new MapObjectInspector() {
      public ObjectInspector getMapKeyObjectInspector() {
        return key;
      }

      public ObjectInspector getMapValueObjectInspector() {
        return value;
      }

      public Category getCategory() {
        return Category.MAP;
      }
    };
  }

  public static StructObjectInspector getStandardStructObjectInspector(List<String> names,
                                                                       List<ObjectInspector> inspectors) {
    if (names.size() != inspectors.size()) {
      throw new IllegalArgumentException(names.size() + " field names for " + inspectors.size() + " inspectors");
    }
    List<StructField> fields = new ArrayList<>();
    for (int i = 0; i < names.size(); i++) {
      String name = names.get(i);
      ObjectInspector oi = inspectors.get(i);
      fields.add(new StructField() {
        public String getFieldName() {
          return name;
        }

        public ObjectInspector getFieldObjectInspector() {
          return oi;
        }
      });
    }
    List<StructField> all = Collections.unmodifiableList(fields);
    return new StructObjectInspector() {
      public List<? extends StructField> getAllStructFieldRefs() {
        return all;
      }

      public Category getCategory() {
        return Category.STRUCT;
      }
    };
  }
}
