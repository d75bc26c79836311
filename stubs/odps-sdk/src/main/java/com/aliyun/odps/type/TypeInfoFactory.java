/* Stand-in for the service SDK's factory of type descriptions (written from this repo's callers). */
package com.aliyun.odps.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.aliyun.odps.OdpsType;

public class TypeInfoFactory {

  public static final PrimitiveTypeInfo BOOLEAN = new Simple(OdpsType.BOOLEAN);
  public static final PrimitiveTypeInfo TINYINT = new Simple(OdpsType.TINYINT);
  public static final PrimitiveTypeInfo SMALLINT = new Simple(OdpsType.SMALLINT);
  public static final PrimitiveTypeInfo INT = new Simple(OdpsType.INT);
  public static final PrimitiveTypeInfo BIGINT = new Simple(OdpsType.BIGINT);
  public static final PrimitiveTypeInfo FLOAT = new Simple(OdpsType.FLOAT);
  public static final PrimitiveTypeInfo DOUBLE = new Simple(OdpsType.DOUBLE);
  public static final PrimitiveTypeInfo STRING = new Simple(OdpsType.STRING);
  public static final PrimitiveTypeInfo DATETIME = new Simple(OdpsType.DATETIME);
  public static final PrimitiveTypeInfo DATE = new Simple(OdpsType.DATE);
  public static final PrimitiveTypeInfo TIMESTAMP = new Simple(OdpsType.TIMESTAMP);
  public static final PrimitiveTypeInfo BINARY = new Simple(OdpsType.BINARY);
  public static final PrimitiveTypeInfo VOID = new Simple(OdpsType.VOID);
  public static final PrimitiveTypeInfo INTERVAL_DAY_TIME = new Simple(OdpsType.INTERVAL_DAY_TIME);
  public static final PrimitiveTypeInfo INTERVAL_YEAR_MONTH = new Simple(OdpsType.INTERVAL_YEAR_MONTH);
  /** A bare DECIMAL. */
  public static final DecimalTypeInfo DECIMAL = getDecimalTypeInfo(54, 18);

  public static PrimitiveTypeInfo getPrimitiveTypeInfo(OdpsType type) {
    switch (type) {
      case BOOLEAN: return BOOLEAN;
      case TINYINT: return TINYINT;
      case SMALLINT: return SMALLINT;
      case INT: return INT;
      case BIGINT: return BIGINT;
      case FLOAT: return FLOAT;
      case DOUBLE: return DOUBLE;
      case STRING: return STRING;
      case DATETIME: return DATETIME;
      case DATE: return DATE;
      case TIMESTAMP: return TIMESTAMP;
      case BINARY: return BINARY;
      case VOID: return VOID;
      case INTERVAL_DAY_TIME: return INTERVAL_DAY_TIME;
      case INTERVAL_YEAR_MONTH: return INTERVAL_YEAR_MONTH;
      case DECIMAL: return DECIMAL;
      default:
        throw new IllegalArgumentException("Not a primitive type without parameters: " + type);
    }
  }

  public static CharTypeInfo getCharTypeInfo(int length) {
    return new Char(OdpsType.CHAR, length);
  }

  public static VarcharTypeInfo getVarcharTypeInfo(int length) {
    return new Char(OdpsType.VARCHAR, length);
  }

  public static DecimalTypeInfo getDecimalTypeInfo(int precision, int scale) {
    return new Decimal(precision, scale);
  }

  public static ArrayTypeInfo getArrayTypeInfo(TypeInfo element) {
    return new Array(element);
  }

  public static MapTypeInfo getMapTypeInfo(TypeInfo key, TypeInfo value) {
    return new MapType(key, value);
  }

  public static StructTypeInfo getStructTypeInfo(List<String> names, List<TypeInfo> types) {
    return new Struct(names, types);
  }

  private abstract static class Base implements TypeInfo {
    @Override
    public String toString() {
      return getTypeName();
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof TypeInfo && getTypeName().equalsIgnoreCase(((TypeInfo) o).getTypeName());
    }

    @Override
    public int hashCode() {
      return getTypeName().toUpperCase().hashCode();
    }
  }

  private static class Simple extends Base implements PrimitiveTypeInfo {
    private final OdpsType type;

    Simple(OdpsType type) {
      this.type = type;
    }

    public String getTypeName() {
      return type.name();
    }

    public OdpsType getOdpsType() {
      return type;
    }
  }

  /**
   * CHAR and VARCHAR share one class in this stub, so a CHAR type info also passes instanceof
   * VarcharTypeInfo and the reverse, unlike the SDK's separate classes.
   */
  private static class Char extends Simple implements CharTypeInfo, VarcharTypeInfo {
    private final int length;

    Char(OdpsType type, int length) {
      super(type);
      this.length = length;
    }

    public int getLength() {
      return length;
    }

    public String getTypeName() {
      return getOdpsType().name() + "(" + length + ")";
    }
  }

  private static class Decimal extends Simple implements DecimalTypeInfo {
    private final int precision;
    private final int scale;

    Decimal(int precision, int scale) {
      super(OdpsType.DECIMAL);
      this.precision = precision;
      this.scale = scale;
    }

    public int getPrecision() {
      return precision;
    }

    public int getScale() {
      return scale;
    }

    public String getTypeName() {
      return "DECIMAL(" + precision + "," + scale + ")";
    }
  }

  private static class Array extends Base implements ArrayTypeInfo {
    private final TypeInfo element;

    Array(TypeInfo element) {
      this.element = Objects.requireNonNull(element);
    }

    public TypeInfo getElementTypeInfo() {
      return element;
    }

    public String getTypeName() {
      return "ARRAY<" + element.getTypeName() + ">";
    }

    public OdpsType getOdpsType() {
      return OdpsType.ARRAY;
    }
  }

  private static class MapType extends Base implements MapTypeInfo {
    private final TypeInfo key;
    private final TypeInfo value;

    MapType(TypeInfo key, TypeInfo value) {
      this.key = Objects.requireNonNull(key);
      this.value = Objects.requireNonNull(value);
    }

    public TypeInfo getKeyTypeInfo() {
      return key;
    }

    public TypeInfo getValueTypeInfo() {
      return value;
    }

    public String getTypeName() {
      return "MAP<" + key.getTypeName() + "," + value.getTypeName() + ">";
    }

    public OdpsType getOdpsType() {
      return OdpsType.MAP;
    }
  }

  private static class Struct extends Base implements StructTypeInfo {
    private final List<String> names;
    private final List<TypeInfo> types;

    Struct(List<String> names, List<TypeInfo> types) {
      if (names.size() != types.size()) {
        throw new IllegalArgumentException("Struct field names and types differ in number");
      }
      this.names = Collections.unmodifiableList(new ArrayList<>(names));
      this.types = Collections.unmodifiableList(new ArrayList<>(types));
    }

    public List<String> getFieldNames() {
      return names;
    }

    public List<TypeInfo> getFieldTypeInfos() {
      return types;
    }

    public int getFieldCount() {
      return names.size();
    }

    public String getTypeName() {
      StringBuilder sb = new StringBuilder("STRUCT<");
      for (int i = 0; i < names.size(); i++) {
        sb.append(i > 0 ? "," : "").append(names.get(i)).append(':').append(types.get(i).getTypeName());
      }
      return sb.append('>').toString();
    }

    public OdpsType getOdpsType() {
      return OdpsType.STRUCT;
    }
  }
}
