/*
 * Renders a compiler type descriptor from TypeInfoProtos as a Hive-style type string. The public
 * convert dispatches on the category. Scalar categories become their lower-case enum name, while
 * decimal, char, varchar, array, map and struct go to private overloads. Those overloads call back
 * into the public one for nested element, key, value and field types, so a map from string to an
 * array of int renders as map<string,array<int>>.
 */
package com.aliyun.odps.compiler.util;

import alsario.odps.TypeInfoProtos;

import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.compiler.type.DecimalType;

import java.util.ArrayList;
import java.util.List;

public class PotTypesToHiveTypesConvertor {

  public static String convert(TypeInfoProtos.TypeInfo typeInfo) {
    switch (typeInfo.getCategory()) {
      case VOID:
      case TINYINT:
      case SMALLINT:
      case INT:
      case BIGINT:
      case FLOAT:
      case DOUBLE:
        // Enum names map straight to type names, so BIGINT gives bigint and INTERVAL_DAY_TIME
        // gives interval_day_time.
        return typeInfo.getCategory().name().toLowerCase();
      case DECIMAL:
        return convert(typeInfo.getDecimalTypeInfo());
      case STRING:
        return typeInfo.getCategory().name().toLowerCase();
      case CHAR:
        return convert(typeInfo.getCharTypeInfo());
      case VARCHAR:
        return convert(typeInfo.getVarCharTypeInfo());
      case DATE:
      case DATETIME:
      case TIMESTAMP:
      case BOOLEAN:
        return typeInfo.getCategory().name().toLowerCase();
      case BINARY:
        return typeInfo.getCategory().name().toLowerCase();
      case INTERVAL_YEAR_MONTH:
        return typeInfo.getCategory().name().toLowerCase();
      case INTERVAL_DAY_TIME:
        return typeInfo.getCategory().name().toLowerCase();
      case ARRAY:
        return convert(typeInfo.getArrayTypeInfo());
      case MAP:
        return convert(typeInfo.getMapTypeInfo());
      case STRUCT:
        return convert(typeInfo.getStructTypeInfo());
      // Categories not listed fall back to the same lower-cased name rather than failing.
      default:
        return typeInfo.getCategory().name().toLowerCase();
    }
  }

  private static String convert(TypeInfoProtos.TypeInfo.StructTypeInfo structTypeInfo) {
    List<String> fields = new ArrayList<>();
    for (TypeInfoProtos.TypeInfo.StructTypeInfo.Field field : structTypeInfo.getFieldsList()) {
      // Each field renders as name:type, and fields are joined with commas and no spaces, as in
      // struct<a:int,b:string>; an empty field list gives struct<>.
      fields.add(field.getName() + ":" + convert(field.getType()));
    }
    return String.format("%s<%s>", "struct", StringUtil.join(",", fields));
  }

  private static String convert(TypeInfoProtos.TypeInfo.MapTypeInfo mapTypeInfo) {
    return String.format("%s<%s,%s>", "map",
            convert(mapTypeInfo.getKeyType()), convert(mapTypeInfo.getValueType()));
  }

  private static String convert(TypeInfoProtos.TypeInfo.ArrayTypeInfo arrayTypeInfo) {
    return String.format("%s<%s>", "array",
            convert(arrayTypeInfo.getElementType()));
  }

  private static String convert(TypeInfoProtos.TypeInfo.VarCharTypeInfo varCharTypeInfo) {
    // The length is written as given, so a length of 10 gives varchar(10).
    return String.format("varchar(%d)", varCharTypeInfo.getLength());
  }

  private static String convert(TypeInfoProtos.TypeInfo.CharTypeInfo charTypeInfo) {
    return String.format("char(%d)", charTypeInfo.getLength());
  }

  private static String convert(TypeInfoProtos.TypeInfo.DecimalTypeInfo decimalTypeInfo) {
    // decimal(54,18) is written as plain "decimal"
    if (decimalTypeInfo.getPrecision() == DecimalType.LEGACY_PRECISION
        && decimalTypeInfo.getScale() == DecimalType.LEGACY_SCALE) {
      return "decimal";
    }
    // Any other pair keeps both numbers, so precision 10 with scale 2 gives decimal(10,2).
    return String.format("decimal(%d,%d)", decimalTypeInfo.getPrecision(), decimalTypeInfo.getScale());
  }
}
