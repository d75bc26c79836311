/*
 * Maps engine column types between three encodings: planner SQL type names, legacy plan types and
 * plan categories. The lookups scan one entry table and return the first match. getRelDataType
 * goes the other way, building a nullable planner type from a compiler type and recursing through
 * array, map and struct members.
 */
package com.aliyun.odps.lot.cbo.type;

import alsario.odps.TypeInfoProtos.TypeInfo.Category;
import alsario.odps.TypesProtos;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.type.ArrayTypeInfo;
import com.aliyun.odps.type.CharTypeInfo;
import com.aliyun.odps.type.DecimalTypeInfo;
import com.aliyun.odps.type.MapTypeInfo;
import com.aliyun.odps.type.StructTypeInfo;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.VarcharTypeInfo;
import java.util.ArrayList;
import java.util.List;
import org.apache.calcite.avatica.util.TimeUnit;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * The engine's column types beside their planner (SQL) types and plan encodings: STRING is
 * VARCHAR of unbounded length, DATETIME is TIME; the legacy plan type is set for the six types
 * the old encoding knows.
 */
public class TypeUtil {

  /** One engine type: its SQL type, its legacy plan type (or null) and its plan category. */
  public static class Entry {
    private final SqlTypeName sqlTypeName;
    /**
     * Null for each type the legacy encoding lacks.
     */
    private final TypesProtos.Type protoType;
    private final Category protoCategory;

    Entry(SqlTypeName sqlTypeName, TypesProtos.Type protoType, Category protoCategory) {
      this.sqlTypeName = sqlTypeName;
      this.protoType = protoType;
      this.protoCategory = protoCategory;
    }

    public SqlTypeName getSqlTypeName() {
      return sqlTypeName;
    }

    public TypesProtos.Type getProtoType() {
      return protoType;
    }

    public Category getProtoCategory() {
      return protoCategory;
    }
  }

  /**
   * STRING is kept as its own constant so that getType can return it by identity and skip it when
   * a VARCHAR is bounded.
   */
  private static final Entry STRING =
      new Entry(SqlTypeName.VARCHAR, TypesProtos.Type.String, Category.STRING);
  /**
   * The entries are scanned in this order, so where two entries share a key, the earlier one wins.
   * STRING and the VARCHAR entry share SqlTypeName.VARCHAR.
   */
  private static final Entry[] ENTRIES = {
      new Entry(SqlTypeName.BIGINT, TypesProtos.Type.Integer, Category.BIGINT),
      new Entry(SqlTypeName.DOUBLE, TypesProtos.Type.Double, Category.DOUBLE),
      STRING,
      new Entry(SqlTypeName.TIME, TypesProtos.Type.Datetime, Category.DATETIME),
      new Entry(SqlTypeName.BOOLEAN, TypesProtos.Type.Bool, Category.BOOLEAN),
      new Entry(SqlTypeName.DECIMAL, TypesProtos.Type.Decimal, Category.DECIMAL),
      new Entry(SqlTypeName.TINYINT, null, Category.TINYINT),
      new Entry(SqlTypeName.SMALLINT, null, Category.SMALLINT),
      new Entry(SqlTypeName.INTEGER, null, Category.INT),
      new Entry(SqlTypeName.FLOAT, null, Category.FLOAT),
      new Entry(SqlTypeName.CHAR, null, Category.CHAR),
      new Entry(SqlTypeName.VARCHAR, null, Category.VARCHAR),
      new Entry(SqlTypeName.DATE, null, Category.DATE),
      new Entry(SqlTypeName.TIMESTAMP, null, Category.TIMESTAMP),
      new Entry(SqlTypeName.BINARY, null, Category.BINARY),
      new Entry(SqlTypeName.INTERVAL_DAY_SECOND, null, Category.INTERVAL_DAY_TIME),
      new Entry(SqlTypeName.INTERVAL_YEAR_MONTH, null, Category.INTERVAL_YEAR_MONTH),
      new Entry(SqlTypeName.ARRAY, null, Category.ARRAY),
      new Entry(SqlTypeName.MAP, null, Category.MAP),
      new Entry(SqlTypeName.ROW, null, Category.STRUCT),
      new Entry(SqlTypeName.NULL, null, Category.VOID),
  };

  /** STRING: a VARCHAR without a length bound. */
  public static boolean isStringType(RelDataType type) {
    // Example: VARCHAR(10) is false; only the Integer.MAX_VALUE precision that getRelDataType
    // gives STRING is true.
    return type.getSqlTypeName() == SqlTypeName.VARCHAR
        && type.getPrecision() == Integer.MAX_VALUE;
  }

  /** The entry of a SQL type, or null when the engine has no such type. */
  public static Entry getType(SqlTypeName sqlTypeName, int precision, int scale) {
    // This check must come before the loop, since the loop never returns STRING.
    if (sqlTypeName == SqlTypeName.VARCHAR && precision == Integer.MAX_VALUE) {
      return STRING;
    }
    // No entry exists for VARBINARY, so it looks up as BINARY.
    if (sqlTypeName == SqlTypeName.VARBINARY) {
      sqlTypeName = SqlTypeName.BINARY;
    }
    for (Entry e : ENTRIES) {
      // Precision and scale matter only for the STRING case above. Example: VARCHAR(20) passes
      // over STRING and finds the VARCHAR entry, whose category is VARCHAR.
      if (e.sqlTypeName == sqlTypeName && e != STRING) {
        return e;
      }
    }
    return null;
  }

  /** The entry of a legacy plan type, or null. */
  public static Entry getType(TypesProtos.Type protoType) {
    for (Entry e : ENTRIES) {
      // A null argument matches the first entry without a legacy type, which is TINYINT.
      if (e.protoType == protoType) {
        return e;
      }
    }
    return null;
  }

  /** The entry of a plan category, or null. */
  public static Entry getType(Category category) {
    for (Entry e : ENTRIES) {
      // Each category appears in one entry only, so at most one can match.
      if (e.protoCategory == category) {
        return e;
      }
    }
    return null;
  }

  /** The nullable planner type of a compiler type, nested types included. */
  public static RelDataType getRelDataType(RelDataTypeFactory factory, Type type) {
    // Converting to the compiler's type info first exposes lengths, precision, scale and nested
    // member types.
    return getRelDataType(factory,
        com.aliyun.odps.compiler.util.TypeUtil.toOdpsTypeInfo(type));
  }

  private static RelDataType getRelDataType(RelDataTypeFactory factory, TypeInfo ti) {
    // If the category enum has no constant of that name, Category.valueOf throws
    // IllegalArgumentException before this null check is reached.
    Entry e = getType(Category.valueOf(ti.getOdpsType().name()));
    if (e == null) {
      throw new UnsupportedOperationException("Unsupported type:" + ti.getTypeName());
    }
    RelDataType result;
    switch (e.protoCategory) {
      case STRING:
        // An unbounded VARCHAR, the form isStringType and getType recognise as STRING.
        result = factory.createSqlType(SqlTypeName.VARCHAR, Integer.MAX_VALUE);
        break;
      case CHAR:
        result = factory.createSqlType(SqlTypeName.CHAR, ((CharTypeInfo) ti).getLength());
        break;
      case VARCHAR:
        result = factory.createSqlType(SqlTypeName.VARCHAR, ((VarcharTypeInfo) ti).getLength());
        break;
      case DECIMAL:
        DecimalTypeInfo d = (DecimalTypeInfo) ti;
        result = factory.createSqlType(SqlTypeName.DECIMAL, d.getPrecision(), d.getScale());
        break;
      case ARRAY:
        // A maximum cardinality of -1 leaves the array length unbounded.
        result = factory.createArrayType(
            getRelDataType(factory, ((ArrayTypeInfo) ti).getElementTypeInfo()), -1);
        break;
      case MAP:
        MapTypeInfo m = (MapTypeInfo) ti;
        result = factory.createMapType(getRelDataType(factory, m.getKeyTypeInfo()),
            getRelDataType(factory, m.getValueTypeInfo()));
        break;
      case STRUCT:
        StructTypeInfo s = (StructTypeInfo) ti;
        List<RelDataType> fields = new ArrayList<>();
        // Each field is converted recursively, so nested field types come back nullable as well.
        for (TypeInfo f : s.getFieldTypeInfos()) {
          fields.add(getRelDataType(factory, f));
        }
        result = factory.createStructType(fields, s.getFieldNames());
        break;
      case INTERVAL_DAY_TIME:
        result = factory.createSqlIntervalType(
            new SqlIntervalQualifier(TimeUnit.DAY, TimeUnit.SECOND, SqlParserPos.ZERO));
        break;
      case INTERVAL_YEAR_MONTH:
        result = factory.createSqlIntervalType(
            new SqlIntervalQualifier(TimeUnit.YEAR, TimeUnit.MONTH, SqlParserPos.ZERO));
        break;
      default:
        // The remaining types use the entry's SQL type as is. For example, DATETIME becomes TIME
        // and VOID becomes NULL.
        result = factory.createSqlType(e.sqlTypeName);
        break;
    }
    // Every returned type is nullable, at every nesting level, because each recursive call ends
    // here.
    return factory.createTypeWithNullability(result, true);
  }
}
