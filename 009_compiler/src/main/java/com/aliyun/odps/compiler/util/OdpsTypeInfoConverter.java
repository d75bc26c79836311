/*
 * Converts a compiler type to the SDK's TypeInfo by testing its kind in a fixed order, recursing
 * into struct fields and array or map arguments. Anything not matched ends in an
 * IllegalArgumentException.
 */
package com.aliyun.odps.compiler.util;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.compiler.type.AbstractCharType;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.BuiltInMapTypeDefinition;
import com.aliyun.odps.compiler.type.CharType;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a compiler type into the SDK's TypeInfo, keeping lengths, precision and nesting.
 */
public class OdpsTypeInfoConverter {

  public static TypeInfo convert(Type type) {
    if (type instanceof DecimalType) {
      DecimalType d = (DecimalType) type;
      return TypeInfoFactory.getDecimalTypeInfo(d.getPrecision(), d.getScale());
    }
    if (type instanceof AbstractCharType) {
      // The length is narrowed to int for the SDK factory; CHAR instances get char type info, and
      // any other char type gets varchar type info.
      int length = (int) ((AbstractCharType) type).getLength();
      return type instanceof CharType ? TypeInfoFactory.getCharTypeInfo(length)
                                      : TypeInfoFactory.getVarcharTypeInfo(length);
    }
    if (type instanceof StructType) {
      StructType s = (StructType) type;
      List<TypeInfo> fields = new ArrayList<>();
      // Field types are converted in order and paired with getFieldNames() by position.
      for (Type t : s.getFieldTypes()) {
        fields.add(convert(t));
      }
      return TypeInfoFactory.getStructTypeInfo(s.getFieldNames(), fields);
    }
    // A generic type that is neither array nor map skips on to the checks below and ends in the
    // exception.
    if (type.isGenericType()) {
      Type def = type.getGenericTypeDefinition();
      List<Type> args = type.getTypeArguments();
      if (def instanceof BuiltInArrayTypeDefinition) {
        return TypeInfoFactory.getArrayTypeInfo(convert(args.get(0)));
      }
      if (def instanceof BuiltInMapTypeDefinition) {
        return TypeInfoFactory.getMapTypeInfo(convert(args.get(0)), convert(args.get(1)));
      }
    }
    if (type == PrimitiveTypes.ANY) {
      // a parameter of any type (ISNULL's), or a NULL given to one, has no type of its own
      return TypeInfoFactory.VOID;
    }
    // Only the instances registered by name in PrimitiveTypes qualify, and spaces in the name
    // become underscores, so INTERVAL DAY TIME looks up OdpsType.INTERVAL_DAY_TIME.
    if (type.isPrimitive() && PrimitiveTypes.valueOf(type.getName()) == type) {
      return TypeInfoFactory.getPrimitiveTypeInfo(OdpsType.valueOf(type.getName().replace(' ', '_')));
    }
    throw new IllegalArgumentException(type + " cannot convert to ODPS type info");
  }
}
