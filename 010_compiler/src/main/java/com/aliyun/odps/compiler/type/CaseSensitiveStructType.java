package com.aliyun.odps.compiler.type;

import java.util.List;

/**
 * A struct whose field names keep their case, as the fields of a Java class do: a field is found
 * by its exact name.
 */
public class CaseSensitiveStructType extends SimpleStructType {

  public CaseSensitiveStructType(List<String> fieldNames, List<Type> fieldTypes) {
    super(fieldNames, fieldTypes);
    // Puts back the names exactly as given, whatever form the parent stored them in.
    this.fieldNames.clear();
    this.fieldNames.addAll(fieldNames);
  }

  @Override
  public Type getFieldType(String fieldName) {
    // Exact match only: "Id" and "id" are different fields. An unknown name gives null.
    int index = getFieldNames().indexOf(fieldName);
    return index < 0 ? null : getFieldType(index);
  }
}
