package com.aliyun.odps.compiler.type;

import java.util.List;

/**
 * A plain struct with the same fields as another struct type, e.g. the built-in stand-in of a
 * user-defined type.
 */
public class GenericStructType extends SimpleStructType {

  public GenericStructType(List<String> fieldNames, List<Type> fieldTypes) {
    super(fieldNames, fieldTypes);
  }

  /**
   * A struct of the same fields, or null when the type has none.
   */
  public static StructType of(StructType type) {
    // A null type, or one with null field types, yields null rather than an empty struct.
    if (type == null || type.getFieldTypes() == null) {
      return null;
    }
    // Field name and type lists are handed on as they are.
    return new GenericStructType(type.getFieldNames(), type.getFieldTypes());
  }
}
