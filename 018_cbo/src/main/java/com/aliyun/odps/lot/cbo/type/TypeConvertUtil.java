package com.aliyun.odps.lot.cbo.type;

import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.type.TypeConversion;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlFunction;

/**
 * The compiler's type rules applied to planner types: the common type two compared values take,
 * and the function that casts a value to a type.
 */
public class TypeConvertUtil {

  private TypeConvertUtil() {
  }

  /** The compiler type of a primitive planner type, or null. */
  static Type toCompilerType(RelDataType type) {
    // Nested types still get an entry here and are turned away by the switch below.
    TypeUtil.Entry e = TypeUtil.getType(type.getSqlTypeName(), type.getPrecision(),
        type.getScale());
    if (e == null) {
      return null;
    }
    switch (e.getProtoCategory()) {
      case DECIMAL:
        // Precision and scale go into the type string: DECIMAL(10,2) becomes "decimal(10,2)".
        return com.aliyun.odps.compiler.util.TypeUtil.fromString(
            "decimal(" + type.getPrecision() + "," + type.getScale() + ")");
      case CHAR:
      case VARCHAR:
        // The length is kept: VARCHAR(20) becomes "VARCHAR(20)". Unbounded VARCHAR gets the STRING
        // entry, so it falls to the default branch and gets no length.
        return com.aliyun.odps.compiler.util.TypeUtil.fromString(
            e.getProtoCategory().name() + "(" + type.getPrecision() + ")");
      case ARRAY:
      case MAP:
      case STRUCT:
        // Nested types have no compiler type here, so comparisons and casts involving them give
        // null.
        return null;
      default:
        return com.aliyun.odps.compiler.util.TypeUtil.fromString(e.getProtoCategory().name());
    }
  }

  /**
   * The type both sides are compared in, when it is one of the two; null when the values cannot
   * be compared or are compared in a third type.
   */
  public static RelDataType getComparisonTargetType(TypeConversion typeConversion,
                                                    RelDataType a, RelDataType b) {
    Type ta = toCompilerType(a);
    Type tb = toCompilerType(b);
    if (ta == null || tb == null) {
      return null;
    }
    Type target = typeConversion.getComparisonTargetType(ta, tb);
    if (target == null) {
      return null;
    } else if (typeConversion.equalsTo(target, ta)) {
      return a;
    } else if (typeConversion.equalsTo(target, tb)) {
      return b;
    }
    return null;
  }

  /** The cast function to the target type; null when the compiler allows no such conversion. */
  public static SqlFunction getCastFunction(TypeConversion typeConversion, RelDataType from,
                                            RelDataType to) {
    Type tf = toCompilerType(from);
    Type tt = toCompilerType(to);
    // The converter check comes first, so the switch only runs for allowed conversions. A non-null
    // tt also means getType below cannot return null.
    if (tf == null || tt == null || typeConversion.getConverter(tf, tt) == null) {
      return null;
    }
    switch (TypeUtil.getType(to.getSqlTypeName(), to.getPrecision(), to.getScale())
        .getProtoCategory()) {
      case BIGINT:
        return OdpsSqlStdOperatorTable.TOBIGINT;
      case INT:
        return OdpsSqlStdOperatorTable.TOINT;
      case SMALLINT:
        return OdpsSqlStdOperatorTable.TOSMALLINT;
      case TINYINT:
        return OdpsSqlStdOperatorTable.TOTINYINT;
      case DOUBLE:
        return OdpsSqlStdOperatorTable.TODOUBLE;
      case FLOAT:
        return OdpsSqlStdOperatorTable.TOFLOAT;
      case DECIMAL:
        return OdpsSqlStdOperatorTable.TODECIMAL;
      case STRING:
        return OdpsSqlStdOperatorTable.TOSTRING;
      case CHAR:
        return OdpsSqlStdOperatorTable.TOCHAR;
      case VARCHAR:
        return OdpsSqlStdOperatorTable.TOVARCHAR;
      case BOOLEAN:
        return OdpsSqlStdOperatorTable.TOBOOLEAN;
      case DATETIME:
        return OdpsSqlStdOperatorTable.TODATETIME;
      case DATE:
        return OdpsSqlStdOperatorTable.TODATE;
      case TIMESTAMP:
        return OdpsSqlStdOperatorTable.TOTIMESTAMP;
      case BINARY:
        return OdpsSqlStdOperatorTable.TOBINARY;
      // Interval, nested and VOID types have no cast function.
      default:
        return null;
    }
  }
}
