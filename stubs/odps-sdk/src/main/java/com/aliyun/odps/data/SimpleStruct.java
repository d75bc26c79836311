/* Stand-in for the service SDK's list-backed STRUCT value. */
package com.aliyun.odps.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.aliyun.odps.type.StructTypeInfo;

public class SimpleStruct implements Struct, Serializable {
  private final transient StructTypeInfo typeInfo;
  private final List<String> names;
  private final List<Object> values;

  public SimpleStruct(StructTypeInfo typeInfo, List<Object> values) {
    if (typeInfo.getFieldCount() != values.size()) {
      throw new IllegalArgumentException("Struct has " + typeInfo.getFieldCount() + " fields, got "
                                         + values.size() + " values");
    }
    this.typeInfo = typeInfo;
    this.names = new ArrayList<>(typeInfo.getFieldNames());
    this.values = new ArrayList<>(values);
  }

  public StructTypeInfo getTypeInfo() {
    return typeInfo;
  }

  public int getFieldCount() {
    return values.size();
  }

  public String getFieldName(int index) {
    return names.get(index);
  }

  public Object getFieldValue(int index) {
    return values.get(index);
  }

  public List<Object> getFieldValues() {
    return values;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < values.size(); i++) {
      sb.append(i > 0 ? ", " : "").append(names.get(i)).append(':').append(values.get(i));
    }
    return sb.append('}').toString();
  }
}
