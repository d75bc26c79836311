/*
 * Converts between the compiler's own type objects and the ODPS forms of a type: upper-cased
 * type-name strings, the coarse OdpsType enums of both the core and UDF packages, TypeInfo trees,
 * and serde ObjectInspectors. Each direction is a separate static method, and arrays, maps and
 * structs are handled by recursing on their element, key, value or field types. The two visitor
 * fields hold the compiler-to-enum tables, and toOdpsType and toOdpsUdfType turn a visitor's null
 * answer into an exception. fixDecimalType walks the same nested shapes to swap placeholder
 * decimals for a concrete one. The only shared state is static fields that are set once at class
 * load.
 */
package com.aliyun.odps.compiler.util;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.compiler.type.AnyType;
import com.aliyun.odps.compiler.type.BinaryType;
import com.aliyun.odps.compiler.type.BooleanType;
import com.aliyun.odps.compiler.type.BuiltInArrayTypeDefinition;
import com.aliyun.odps.compiler.type.BuiltInMapTypeDefinition;
import com.aliyun.odps.compiler.type.CharType;
import com.aliyun.odps.compiler.type.DateTimeType;
import com.aliyun.odps.compiler.type.DateType;
import com.aliyun.odps.compiler.type.DecimalType;
import com.aliyun.odps.compiler.type.ErrorType;
import com.aliyun.odps.compiler.type.FloatingPointType;
import com.aliyun.odps.compiler.type.InstantiatedGenericType;
import com.aliyun.odps.compiler.type.IntegerType;
import com.aliyun.odps.compiler.type.IntervalDayTimeType;
import com.aliyun.odps.compiler.type.IntervalYearMonthType;
import com.aliyun.odps.compiler.type.PrimitiveTypes;
import com.aliyun.odps.compiler.type.SimpleStructType;
import com.aliyun.odps.compiler.type.SimpleTupleType;
import com.aliyun.odps.compiler.type.StringType;
import com.aliyun.odps.compiler.type.StructType;
import com.aliyun.odps.compiler.type.TimestampType;
import com.aliyun.odps.compiler.type.TupleType;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeParameter;
import com.aliyun.odps.compiler.type.TypeVisitor;
import com.aliyun.odps.compiler.type.VarCharType;
import com.aliyun.odps.compiler.type.VariableSizeTupleType;
import com.aliyun.odps.compiler.type.VoidType;
import com.aliyun.odps.serde.objectinspector.ListObjectInspector;
import com.aliyun.odps.serde.objectinspector.MapObjectInspector;
import com.aliyun.odps.serde.objectinspector.ObjectInspector;
import com.aliyun.odps.serde.objectinspector.ObjectInspectorFactory;
import com.aliyun.odps.serde.objectinspector.PrimitiveObjectInspector;
import com.aliyun.odps.serde.objectinspector.StructField;
import com.aliyun.odps.serde.objectinspector.StructObjectInspector;
import com.aliyun.odps.serde.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import com.aliyun.odps.type.ArrayTypeInfo;
import com.aliyun.odps.type.CharTypeInfo;
import com.aliyun.odps.type.DecimalTypeInfo;
import com.aliyun.odps.type.MapTypeInfo;
import com.aliyun.odps.type.StructTypeInfo;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.VarcharTypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeUtil {

  /**
   * Joins type names into a human-readable alternatives list: [A] gives "A", [A,B] gives "A or B",
   * and [A,B,C] gives "A,B or C".
   */
  public static String types2Str(Type[] expected) {
    // With assertions disabled, an empty array fails at expected[0] with an index exception
    // instead of this assert.
    assert expected != null && expected.length > 0;
    StringBuilder buf = new StringBuilder(expected[0].toString());
    // The loop stops one short of the end so that the final entry is joined by " or " below rather
    // than by a comma.
    for (int i = 1; i < expected.length - 1; ++i) {
      buf.append(',').append(expected[i]);
    }
    if (expected.length >= 2) {
      buf.append(" or ").append(expected[expected.length - 1]);
    }
    return buf.toString();
  }

  /**
   * Maps each compiler type to the coarse core OdpsType; a null result means there is no
   * equivalent, and toOdpsType turns that into an exception.
   */
  static TypeVisitor<OdpsType, Void> TO_ODPS_TYPE = new TypeVisitor<OdpsType, Void>() {
    @Override
    public OdpsType visit(IntegerType t, Void aVoid) {
      return OdpsType.BIGINT;
    }

    @Override
    public OdpsType visit(FloatingPointType t, Void aVoid) {
      return OdpsType.DOUBLE;
    }

    @Override
    public OdpsType visit(DecimalType t, Void aVoid) {
      return OdpsType.DECIMAL;
    }

    // DATE, DATETIME and TIMESTAMP all collapse to DATETIME, so converting back through
    // fromOdpsType yields DATETIME for each of them.
    @Override
    public OdpsType visit(DateType t, Void aVoid) {
      return OdpsType.DATETIME;
    }

    @Override
    public OdpsType visit(DateTimeType t, Void aVoid) {
      return OdpsType.DATETIME;
    }

    @Override
    public OdpsType visit(TimestampType t, Void aVoid) {
      return OdpsType.DATETIME;
    }

    // Both interval kinds become BIGINT here, so the interval kind is lost on the way out.
    @Override
    public OdpsType visit(IntervalYearMonthType t, Void aVoid) {
      return OdpsType.BIGINT;
    }

    @Override
    public OdpsType visit(IntervalDayTimeType t, Void aVoid) {
      return OdpsType.BIGINT;
    }

    @Override
    public OdpsType visit(StringType t, Void aVoid) {
      return OdpsType.STRING;
    }

    @Override
    public OdpsType visit(CharType t, Void aVoid) {
      return OdpsType.STRING;
    }

    @Override
    public OdpsType visit(VarCharType t, Void aVoid) {
      return OdpsType.STRING;
    }

    @Override
    public OdpsType visit(BooleanType t, Void aVoid) {
      return OdpsType.BOOLEAN;
    }

    // BINARY and, further down, SimpleStructType are reported as STRING in this coarse enum.
    @Override
    public OdpsType visit(BinaryType t, Void aVoid) {
      return OdpsType.STRING;
    }

    // Void, Any, type parameters, the bare generic definitions and ErrorType have no ODPS
    // equivalent and return null.
    @Override
    public OdpsType visit(VoidType t, Void aVoid) {
      return null;
    }

    @Override
    public OdpsType visit(AnyType t, Void aVoid) {
      return null;
    }

    @Override
    public OdpsType visit(SimpleStructType t, Void aVoid) {
      return OdpsType.STRING;
    }

    @Override
    public OdpsType visit(TypeParameter t, Void aVoid) {
      return null;
    }

    @Override
    public OdpsType visit(BuiltInArrayTypeDefinition t, Void aVoid) {
      return null;
    }

    @Override
    public OdpsType visit(BuiltInMapTypeDefinition t, Void aVoid) {
      return null;
    }

    // Only the kind of the generic definition is reported; the element, key and value types are
    // not part of the enum result.
    @Override
    public OdpsType visit(InstantiatedGenericType t, Void aVoid) {
      Type genericTypeDef = t.getGenericTypeDefinition();
      if (genericTypeDef instanceof BuiltInArrayTypeDefinition) {
        return OdpsType.ARRAY;
      } else if (genericTypeDef instanceof BuiltInMapTypeDefinition) {
        return OdpsType.MAP;
      } else {
        return null;
      }
    }

    @Override
    public OdpsType visit(ErrorType t, Void aVoid) {
      return null;
    }
  };

  /**
   * Upper-cases the whole input before parsing, so struct field names come back upper case as
   * well, e.g. "struct<a:bigint>" yields a field named "A".
   */
  public static Type fromString(String value) {
    assert value != null;
    return fromString0(value.toUpperCase());
  }

  /**
   * Used with matches(), so the whole trimmed text must fit; spaces are allowed around the
   * parentheses and digits, as in "CHAR ( 10 )".
   */
  private static final Pattern CharPattern = Pattern.compile("CHAR *\\( *([0-9]+) *\\)");
  private static final Pattern VarCharPattern = Pattern.compile("VARCHAR *\\( *([0-9]+) *\\)");
  private static final Pattern DecimalPattern = Pattern
      .compile("DECIMAL *\\( *([0-9]+) *, *([0-9]+) *\\)");

  /**
   * 54 with scale 18 is what a bare DECIMAL parses to and what fromOdpsType(TypeInfo) recognises
   * as the legacy decimal; 38 with scale 18 is used wherever the source carries no precision, such
   * as an OdpsType enum, a UDF type or an object inspector category.
   */
  public static final int LEGACY_DEFAULT_DECIMAL_PRECISION = 54;
  public static final int DEFAULT_DECIMAL_PRECISION = 38;
  public static final int DEFAULT_DECIMAL_SCALE = 18;

  /**
   * Parses a type name that is already upper case; fromString does the upper-casing. Composite
   * types are matched by prefix and recurse on their bracketed parts, using the outermost '<' and
   * the last '>'. Any other text is trimmed and looked up among the primitive names, then tried as
   * CHAR(n), VARCHAR(n), DECIMAL(p,s) or one of the two interval spellings. Anything else, and a
   * composite name that lacks its closing bracket, comma or colon, returns null rather than
   * throwing.
   */
  public static Type fromString0(String value) {
    value = value.trim();
    // Example: "DECIMAL(10, 2)" gives start 8 and end 13, the comma is found at 10, and the
    // trimmed texts "10" and "2" become precision 10 and scale 2.
    if (value.startsWith("DECIMAL")) {
      int lbrace = value.indexOf('(');
      int precision = 0, scale = 0;
      // 1. DECIMAL without (p,s) specifier ==> DECIMAL_LEGACY
      // 2. DECIMAL(p,s) ==> DECIMAL(p,s)
      if (lbrace > 0) {
        int start = value.indexOf("(") + 1;
        int end = value.lastIndexOf(")");
        int dot = findChar(',', value, start, end);
        // A parenthesised decimal without a top-level comma, such as "DECIMAL(10)", is rejected
        // here.
        if (dot < 0) {
          return null;
        }
        precision = Integer.parseInt(value.substring(start, dot).trim());
        scale = Integer.parseInt(value.substring(dot + 1, end).trim());
      } else {
        precision = LEGACY_DEFAULT_DECIMAL_PRECISION; //54
        scale = DEFAULT_DECIMAL_SCALE; //18
      }
      return DecimalType.create(precision, scale);
    } else if (value.startsWith("ARRAY")) {
      // If there is no '<', indexOf gives -1 and start becomes 0; with no '>' end is -1, so the
      // end < start check below returns null.
      int start = value.indexOf("<") + 1;
      int end = value.lastIndexOf(">");
      if (end < start) {
        return null;
      }
      return BuiltInArrayTypeDefinition.getInstance().instantiate(
          fromString0(value.substring(start, end)));
    } else if (value.startsWith("MAP")) {
      // Unlike ARRAY and STRUCT there is no end < start check here; with a missing bracket
      // findChar scans an empty or wrong range, returns -1 and the branch returns null.
      int start = value.indexOf("<") + 1;
      int end = value.lastIndexOf(">");
      // For "MAP<STRING,ARRAY<BIGINT>>" the comma at index 10 is found, giving key text "STRING"
      // and value text "ARRAY<BIGINT>"; a comma nested deeper would be skipped by findChar.
      int dot = findChar(',', value, start, end);
      if (dot < 0) {
        return null;
      }
      return BuiltInMapTypeDefinition.getInstance().instantiate(
          Arrays.<Type>asList(fromString0(value.substring(start, dot)), fromString0(value
              .substring(dot + 1, end))));
    } else if (value.startsWith("STRUCT")) {
      int start = value.indexOf("<") + 1;
      int end = value.lastIndexOf(">");
      if (end < start) {
        return null;
      }
      // The trailing comma lets the last field be found by the same comma search as the others, so
      // "A:BIGINT,B:STRING" is processed as "A:BIGINT,B:STRING,".
      String fieldsStr = value.substring(start, end) + ",";
      List<String> names = new ArrayList<String>();
      List<Type> types = new ArrayList<Type>();
      int fieldStart = 0;
      // The loop runs while a top-level comma is found past position 0; for "STRUCT<>" the text is
      // just "," with its comma at 0, so no field is read and an empty struct is returned.
      for (int comma = findChar(',', fieldsStr, fieldStart, fieldsStr.length()); comma > 0; comma =
          findChar(',', fieldsStr, fieldStart, fieldsStr.length())) {
        // The colon is searched only up to this field's comma, so a field without one, such as
        // "A,B:STRING", makes the whole parse return null.
        int colon = findChar(':', fieldsStr, fieldStart, comma);
        if (colon < 0) {
          return null;
        }
        // Field names are kept as written between the comma and the colon, including any space
        // after the comma, whereas the type text is trimmed by the recursive call.
        names.add(fieldsStr.substring(fieldStart, colon));
        types.add(fromString0(fieldsStr.substring(colon + 1, comma)));
        fieldStart = comma + 1;
      }
      return new SimpleStructType(names, types);
    } else {
      value = value.trim();
      // A null from the lookup is what triggers the parameterised and interval checks below; a
      // known primitive name returns at once.
      Type ret = PrimitiveTypes.valueOf(value.toUpperCase());
      if (ret == null) {
        Matcher matcher = CharPattern.matcher(value);
        if (matcher.matches()) {
          int length = Integer.parseInt(matcher.group(1));
          return new CharType(length);
        }
        matcher = VarCharPattern.matcher(value);
        if (matcher.matches()) {
          int length = Integer.parseInt(matcher.group(1));
          return new VarCharType(length);
        }
        matcher = DecimalPattern.matcher(value);
        if (matcher.matches()) {
          int prec = Integer.parseInt(matcher.group(1));
          int scale = Integer.parseInt(matcher.group(2));
          return DecimalType.create(prec, scale);
        }
        // The interval spellings must match exactly with single spaces, after the trim and
        // upper-casing done earlier.
        if (value.equals("INTERVAL DAY TIME")) {
          return PrimitiveTypes.INTERVAL_DAY_TIME;
        }
        if (value.equals("INTERVAL YEAR MONTH")) {
          return PrimitiveTypes.INTERVAL_YEAR_MONTH;
        }
      }
      // Text that matches none of the forms reaches here with ret still null.
      return ret;
    }
  }

  /**
   * Returns the index of the first chr2Find in [start, end) that sits outside any angle brackets
   * or parentheses, or -1. The count goes up on '<' or '(' and down on '>' or ')', so in
   * "MAP<STRING,ARRAY<BIGINT>>,X" or "DECIMAL(10,2),X" a comma inside the brackets is skipped. A match is tested before the count is updated, so
   * searching for '<' or '>' themselves still finds the first one.
   */
  private static int findChar(char chr2Find, String value, int start, int end) {
    // Nesting depth of brackets seen so far; a match counts only at depth 0, and a stray closing
    // bracket drives the depth negative so later matches are missed.
    int cnt = 0;
    for (int i = start; i < end; ++i) {
      char chr = value.charAt(i);
      if (chr == chr2Find && cnt == 0) {
        return i;
      }
      if (chr == '<' || chr == '(') {
        ++cnt;
      } else if (chr == '>' || chr == ')') {
        --cnt;
      }
    }
    return -1;
  }

  /**
   * Throws a RuntimeException naming the type when the visitor has no mapping, e.g. for VoidType
   * or a generic other than the built-in array or map.
   */
  public static OdpsType toOdpsType(Type type) {
    OdpsType odpsType = type.accept(TO_ODPS_TYPE, null);
    if (odpsType == null) {
      throw new RuntimeException(type + " cannot convert to ODPS type");
    }
    return odpsType;
  }

  /**
   * Builds a compiler type from the coarse core enum; genericTypes is read only for ARRAY and MAP
   * and must hold exactly one or two entries respectively.
   */
  public static Type fromOdpsType(OdpsType odpsType, List<OdpsType> genericTypes) {
    switch (odpsType) {
      case BIGINT:
        return PrimitiveTypes.BIGINT;
      case DOUBLE:
        return PrimitiveTypes.DOUBLE;
      case BOOLEAN:
        return PrimitiveTypes.BOOLEAN;
      case DATETIME:
        return PrimitiveTypes.DATETIME;
      case STRING:
        return PrimitiveTypes.STRING;
      case DECIMAL:
        // The enum carries no precision or scale, so decimals get the default 38 and 18 rather
        // than the legacy 54.
        return DecimalType.create(DEFAULT_DECIMAL_PRECISION, DEFAULT_DECIMAL_SCALE);
      case ARRAY:
        if (genericTypes == null) {
          throw new RuntimeException(
              "ARRAY type should have 1 type parameter but actually has nothing");
        }
        if (genericTypes.size() != 1) {
          throw new RuntimeException("ARRAY type should have 1 type parameter but actually have "
                                     + genericTypes.size());
        }
        // The nested call passes null parameters, so an element that is itself ARRAY or MAP
        // throws; e.g. ARRAY with [MAP] fails with "has nothing".
        return BuiltInArrayTypeDefinition.getInstance().instantiate(
            fromOdpsType(genericTypes.get(0), null));
      case MAP:
        if (genericTypes == null) {
          throw new RuntimeException(
              "MAP type should have 2 generic type parameter but actually has nothing");
        }
        if (genericTypes.size() != 2) {
          throw new RuntimeException("MAP type should have 2 generic type parameter but actually have "
                                     + genericTypes.size());
        }
        return BuiltInMapTypeDefinition.getInstance().instantiate(
            fromOdpsType(genericTypes.get(0), null), fromOdpsType(genericTypes.get(1), null));
      default:
        // TINYINT, INT, CHAR and the other newer enum values are not handled here and land in this
        // exception; the TypeInfo overload below covers them.
        throw new RuntimeException("Unknown built-in type " + odpsType);
    }
  }

  /**
   * Delegates the whole conversion to OdpsTypeInfoConverter.
   */
  public static TypeInfo toOdpsTypeInfo(Type type) {
    return OdpsTypeInfoConverter.convert(type);
  }

  /**
   * Unlike the enum overload, a TypeInfo carries precision, lengths and element types, so this
   * version recurses through arrays, maps and structs and preserves those details.
   */
  public static Type fromOdpsType(TypeInfo ti) {
    switch (ti.getOdpsType()) {
      case BIGINT:
        return PrimitiveTypes.BIGINT;
      case DOUBLE:
        return PrimitiveTypes.DOUBLE;
      case BOOLEAN:
        return PrimitiveTypes.BOOLEAN;
      case DATETIME:
        return PrimitiveTypes.DATETIME;
      case STRING:
        return PrimitiveTypes.STRING;
      case DECIMAL: {
        // The cast relies on a DECIMAL TypeInfo being a DecimalTypeInfo; the same holds for the
        // array, map, char, varchar and struct casts below.
        DecimalTypeInfo dti = (DecimalTypeInfo) ti;
        int precision = dti.getPrecision();
        int scale = dti.getScale();
        // Precision 54 with scale 18 is mapped to the shared DECIMAL_LEGACY constant, the value
        // fixDecimalType looks for; any other pair gets a new decimal type.
        if (precision == LEGACY_DEFAULT_DECIMAL_PRECISION &&
            scale == DEFAULT_DECIMAL_SCALE) {
          return DecimalType.DECIMAL_LEGACY;
        } else {
          return DecimalType.create(precision, scale);
        }
      }
      case ARRAY: {
        ArrayTypeInfo ati = (ArrayTypeInfo) ti;
        return BuiltInArrayTypeDefinition.getInstance()
            .instantiate(fromOdpsType(ati.getElementTypeInfo()));
      }
      case MAP: {
        MapTypeInfo mti = (MapTypeInfo) ti;
        return BuiltInMapTypeDefinition.getInstance()
            .instantiate(
                fromOdpsType(mti.getKeyTypeInfo()),
                fromOdpsType(mti.getValueTypeInfo()));
      }
      case TINYINT:
        return PrimitiveTypes.TINYINT;
      case SMALLINT:
        return PrimitiveTypes.SMALLINT;
      case INT:
        return PrimitiveTypes.INT;
      case FLOAT:
        return PrimitiveTypes.FLOAT;
      case DATE:
        return PrimitiveTypes.DATE;
      case TIMESTAMP:
        return PrimitiveTypes.TIMESTAMP;
      case CHAR: {
        CharTypeInfo cti = (CharTypeInfo) ti;
        return new CharType(cti.getLength());
      }
      case VARCHAR: {
        VarcharTypeInfo vti = (VarcharTypeInfo) ti;
        return new VarCharType(vti.getLength());
      }
      case BINARY:
        return PrimitiveTypes.BINARY;
      case INTERVAL_DAY_TIME:
        return PrimitiveTypes.INTERVAL_DAY_TIME;
      case INTERVAL_YEAR_MONTH:
        return PrimitiveTypes.INTERVAL_YEAR_MONTH;
      case STRUCT: {
        StructTypeInfo sti = (StructTypeInfo) ti;
        // Field types are converted one by one in order, and the names list is passed through as
        // is, so names and types stay aligned by index.
        List<Type> fieldTypes = new ArrayList<Type>(sti.getFieldTypeInfos().size());
        for (TypeInfo fti : sti.getFieldTypeInfos()) {
          fieldTypes.add(fromOdpsType(fti));
        }
        return new SimpleStructType(sti.getFieldNames(), fieldTypes);
      }
      default:
        // Any enum value not listed above throws with the value's name.
        throw new RuntimeException("Unknown built-in type " + ti.getOdpsType());
    }
  }

  /**
   * 修复decimal的类型
   * @see com.aliyun.odps.compiler.type.DecimalType#DECIMAL_UNKNOWN_PRECISION_SCALE
   */
  public static Type fixDecimalType(Type type, DecimalType replacement) {
    // Returns the rewritten type or null when nothing inside needed replacing, so callers must
    // fall back to the original type on null.
    assert type != null && replacement != null;
    Type fixed = null;
    // The unknown-precision marker is matched by identity, while the legacy decimal is matched
    // with equals, so any decimal equal to it is replaced too.
    if (type == DecimalType.DECIMAL_UNKNOWN_PRECISION_SCALE
        || type.equals(DecimalType.DECIMAL_LEGACY)) {
      fixed = replacement;
    } else if (type instanceof InstantiatedGenericType) {
      InstantiatedGenericType genericType = (InstantiatedGenericType) type;
      Type genericTypeDef = genericType.getGenericTypeDefinition();
      if (genericTypeDef instanceof BuiltInArrayTypeDefinition) {
        assert genericType.getTypeArguments().size() == 1;
        // Only the single element argument is read; a null answer from the recursion leaves fixed
        // as null and the array is not rebuilt.
        Type elementType = type.getTypeArguments().get(0);
        Type fixedElementType = fixDecimalType(elementType, replacement);
        if (fixedElementType != null) {
          fixed = genericTypeDef.instantiate(Collections.singletonList(fixedElementType));
        }
      } else if (genericTypeDef instanceof BuiltInMapTypeDefinition) {
        Type keyType = genericType.getTypeArguments().get(0);
        Type valueType = genericType.getTypeArguments().get(1);
        Type fixedKeyType = fixDecimalType(keyType, replacement);
        Type fixedValueType = fixDecimalType(valueType, replacement);
        // The map is rebuilt if either side changed, with the unchanged side reused; if neither
        // changed, fixed stays null.
        if (fixedKeyType != null || fixedValueType != null) {
          if (fixedKeyType == null) {
            fixedKeyType = keyType;
          }
          if (fixedValueType == null) {
            fixedValueType = valueType;
          }
          fixed = genericTypeDef.instantiate(Arrays.asList(fixedKeyType, fixedValueType));
        }
      }
    } else if (type instanceof TupleType) {
      TupleType tupleType = (TupleType) type;
      List<Type> fixedFieldTypes = null;
      for (int i = 0; i < tupleType.getFieldCount(); ++i) {
        Type fieldType = tupleType.getFieldType(i);
        Type fixedFieldType = fixDecimalType(fieldType, replacement);
        // The copy list is created lazily at the first changed field and back-filled with the
        // earlier, unchanged fields; e.g. for [BIGINT, legacy decimal, STRING] nothing happens at
        // 0, at 1 the list gets BIGINT then the replacement, and at 2 STRING is added.
        if (fixedFieldType != null && fixedFieldTypes == null) {
          fixedFieldTypes = new ArrayList<Type>(tupleType.getFieldCount());
          for (int j = 0; j < i; ++j) {
            fixedFieldTypes.add(tupleType.getFieldType(j));
          }
        }
        if (fixedFieldTypes != null) {
          // Index i always equals the current list size at this point, so this insert is an
          // append.
          fixedFieldTypes.add(i, fixedFieldType != null ? fixedFieldType : fieldType);
        }
      }
      if (fixedFieldTypes != null) {
        // A struct keeps its original field names with the new field types; any other tuple
        // becomes an unnamed SimpleTupleType.
        if (type instanceof StructType) {
          fixed = new SimpleStructType(((StructType) type).getFieldNames(), fixedFieldTypes);
        } else {
          fixed = new SimpleTupleType(fixedFieldTypes);
        }
      }
    }
    // Types that are not decimals, array or map instances or tuples reach here with fixed still
    // null.
    return fixed;
  }

  /**
   * Converts the UDF enum to a compiler type; DECIMAL gets the default 38 and 18 precision and
   * scale, and IGNORE becomes a variable-size tuple of strings.
   */
  public static Type fromOdpsUdfType(com.aliyun.odps.udf.OdpsType odpsType) {
    switch (odpsType) {
      case BIGINT:
        return PrimitiveTypes.BIGINT;
      case DOUBLE:
        return PrimitiveTypes.DOUBLE;
      case BOOLEAN:
        return PrimitiveTypes.BOOLEAN;
      case DATETIME:
        return PrimitiveTypes.DATETIME;
      case STRING:
        return PrimitiveTypes.STRING;
      case DECIMAL:
        return DecimalType.create(DEFAULT_DECIMAL_PRECISION, DEFAULT_DECIMAL_SCALE);
      case IGNORE:
        return new VariableSizeTupleType(PrimitiveTypes.STRING);
      default:
        // Unlisted values throw IllegalArgumentException here, whereas the core-enum overloads
        // throw RuntimeException.
        throw new IllegalArgumentException("Unknown built-in type " + odpsType);
    }
  }

  /**
   * Builds a writable object inspector tree for a type, recursing through struct fields and array
   * or map arguments.
   */
  public static ObjectInspector toOdpsObjectInspector(Type type) {
    // Primitive types are compared by identity with the PrimitiveTypes constants, so only those
    // five instances match; INT, FLOAT, CHAR and other primitives fall through to the exception.
    if (type == PrimitiveTypes.BIGINT) {
      return PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(
          PrimitiveObjectInspector.PrimitiveCategory.LONG);
    } else if (type == PrimitiveTypes.STRING) {
      return PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(
          PrimitiveObjectInspector.PrimitiveCategory.STRING);
    } else if (type == PrimitiveTypes.BOOLEAN) {
      return PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(
          PrimitiveObjectInspector.PrimitiveCategory.BOOLEAN);
    } else if (type == PrimitiveTypes.DOUBLE) {
      return PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(
          PrimitiveObjectInspector.PrimitiveCategory.DOUBLE);
    } else if (type == PrimitiveTypes.DATETIME) {
      return PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(
          PrimitiveObjectInspector.PrimitiveCategory.DATETIME);
    } else if (type instanceof DecimalType) {
      return PrimitiveObjectInspectorFactory.getPrimitiveWritableObjectInspector(
          PrimitiveObjectInspector.PrimitiveCategory.DECIMAL);
    } else if (type instanceof StructType) {
      StructType struct = (StructType) type;
      List<ObjectInspector> ois = new ArrayList<ObjectInspector>();
      for (Type type1 : struct.getFieldTypes()) {
        ois.add(toOdpsObjectInspector(type1));
      }
      return ObjectInspectorFactory.getStandardStructObjectInspector(struct.getFieldNames(), ois);
    }else if (type instanceof InstantiatedGenericType) {
      InstantiatedGenericType genericType = (InstantiatedGenericType) type;
      if (genericType.getGenericTypeDefinition() instanceof BuiltInArrayTypeDefinition) {
        assert genericType.getTypeArguments().size() == 1;
        return ObjectInspectorFactory.getStandardListObjectInspector(toOdpsObjectInspector(type
            .getTypeArguments().get(0)));
      } else if (genericType.getGenericTypeDefinition() instanceof BuiltInMapTypeDefinition) {
        assert genericType.getTypeArguments().size() == 2;
        return ObjectInspectorFactory.getStandardMapObjectInspector(
            toOdpsObjectInspector(genericType.getTypeArguments().get(0)),
            toOdpsObjectInspector(genericType.getTypeArguments().get(1)));
      }
    }
    // Reached by any type with no inspector mapping, including void, interval and date types.
    throw new IllegalArgumentException("cannot construct objectinspector with " + type);
  }

  /**
   * Converts an inspector tree back to compiler types; a decimal comes back as 38 and 18 whatever
   * the inspector held, and primitives come back as the type singletons listed in
   * fromOdpsPrimitiveObjectInspectorCategory.
   */
  public static Type fromOdpsObjectInspector(ObjectInspector objectInspector) {
    switch (objectInspector.getCategory()) {
      case PRIMITIVE:
        // Each case also requires the matching inspector interface; a mismatch breaks out of the
        // switch and ends in the exception below, as do categories not listed.
        if (objectInspector instanceof PrimitiveObjectInspector) {
          return fromOdpsPrimitiveObjectInspectorCategory(
              ((PrimitiveObjectInspector) objectInspector).getPrimitiveCategory());
        }
        break;
      case MAP:
        if (objectInspector instanceof MapObjectInspector) {
          return BuiltInMapTypeDefinition.getInstance().instantiate(
              fromOdpsObjectInspector(((MapObjectInspector) objectInspector)
                  .getMapKeyObjectInspector()),
              fromOdpsObjectInspector(((MapObjectInspector) objectInspector)
                  .getMapValueObjectInspector()));
        }
        break;
      case LIST:
        if (objectInspector instanceof ListObjectInspector) {
          return BuiltInArrayTypeDefinition.getInstance().instantiate(
              fromOdpsObjectInspector(((ListObjectInspector) objectInspector)
                  .getListElementObjectInspector()));

        }
        break;
      case STRUCT:
        if (objectInspector instanceof StructObjectInspector) {
          StructObjectInspector structOi = (StructObjectInspector) objectInspector;
          // Field order from getAllStructFieldRefs becomes the struct's field order, with each
          // field's name and converted type added at the same index.
          List<? extends StructField> fields = structOi.getAllStructFieldRefs();
          List<Type> types = new ArrayList<Type>(fields.size());
          List<String> names = new ArrayList<String>(fields.size());
          for (StructField structField : fields) {
            names.add(structField.getFieldName());
            types.add(fromOdpsObjectInspector(structField.getFieldObjectInspector()));
          }

          return new SimpleStructType(names, types);
        }
        break;
    }
    throw new IllegalArgumentException("Cannot convert to built-in type: "
                                       + objectInspector.getClass().getName());
  }

  /**
   * Covers only the five primitive categories that toOdpsObjectInspector emits plus DECIMAL; for
   * example LONG returns IntegerType.BIGINT.
   */
  static Type fromOdpsPrimitiveObjectInspectorCategory(PrimitiveObjectInspector.PrimitiveCategory c) {
    switch (c) {
      case BOOLEAN:
        return BooleanType.BOOLEAN;
      case LONG:
        return IntegerType.BIGINT;
      case DOUBLE:
        return FloatingPointType.DOUBLE;
      case STRING:
        return StringType.STRING;
      case DATETIME:
        return DateTimeType.DATETIME;
      case DECIMAL:
        return DecimalType.create(DEFAULT_DECIMAL_PRECISION, DEFAULT_DECIMAL_SCALE);
    }
    // Any other category trips this assert when assertions are on, and otherwise returns null,
    // which fromOdpsObjectInspector passes on to its caller.
    assert false;
    return null;
  }

  /**
   * Same table as TO_ODPS_TYPE but for the UDF enum, except that instantiated arrays and maps also
   * return null here, so toOdpsUdfType rejects them.
   */
  static TypeVisitor<com.aliyun.odps.udf.OdpsType, Void> TO_ODPS_UDF_TYPE =
      new TypeVisitor<com.aliyun.odps.udf.OdpsType, Void>() {
        @Override
        public com.aliyun.odps.udf.OdpsType visit(IntegerType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.BIGINT;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(FloatingPointType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.DOUBLE;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(DecimalType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.DECIMAL;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(DateType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.DATETIME;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(DateTimeType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.DATETIME;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(TimestampType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.DATETIME;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(IntervalYearMonthType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.BIGINT;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(IntervalDayTimeType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.BIGINT;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(StringType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.STRING;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(CharType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.STRING;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(VarCharType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.STRING;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(BooleanType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.BOOLEAN;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(BinaryType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.STRING;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(VoidType t, Void aVoid) {
          return null;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(AnyType t, Void aVoid) {
          return null;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(SimpleStructType t, Void aVoid) {
          return com.aliyun.odps.udf.OdpsType.STRING;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(TypeParameter t, Void aVoid) {
          return null;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(BuiltInArrayTypeDefinition t, Void aVoid) {
          return null;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(BuiltInMapTypeDefinition t, Void aVoid) {
          return null;
        }

        // Unlike TO_ODPS_TYPE, no array or map kind is reported for instantiated generics in the
        // UDF enum.
        @Override
        public com.aliyun.odps.udf.OdpsType visit(InstantiatedGenericType t, Void aVoid) {
          return null;
        }

        @Override
        public com.aliyun.odps.udf.OdpsType visit(ErrorType t, Void aVoid) {
          return null;
        }

      };

  /**
   * Throws a RuntimeException naming the type when the UDF visitor returns null, e.g. for an
   * array, map, void or type parameter.
   */
  public static com.aliyun.odps.udf.OdpsType toOdpsUdfType(Type type) {
    com.aliyun.odps.udf.OdpsType odpsType = type.accept(TO_ODPS_UDF_TYPE, null);
    if (odpsType == null) {
      throw new RuntimeException(type + " cannot convert to ODPS UDF type");
    }
    return odpsType;
  }

}
