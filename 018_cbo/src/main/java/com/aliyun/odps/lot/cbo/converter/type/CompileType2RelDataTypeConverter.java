package com.aliyun.odps.lot.cbo.converter.type;

import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.lot.cbo.type.TypeUtil;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Turns a compiler type into the planner's row type. A decimal keeps its precision and scale in
 * both decimal modes (the legacy decimal, DECIMAL(54,18), at the type system's precision 38); its
 * scale may be capped at the type system's maximum.
 */
public class CompileType2RelDataTypeConverter {
  private final RelDataTypeFactory typeFactory;
  private final boolean capDecimalScale;

  public CompileType2RelDataTypeConverter(RelDataTypeFactory typeFactory, boolean legacyDecimal,
                                          boolean capDecimalScale) {
    this.typeFactory = typeFactory;
    this.capDecimalScale = capDecimalScale;
  }

  public RelDataType relDataType(Type type) {
    // With no nullability given, the type is nullable.
    return relDataType(type, true);
  }

  public RelDataType relDataType(Type type, boolean nullability) {
    RelDataType result = TypeUtil.getRelDataType(typeFactory, type);
    if (result.getSqlTypeName() == SqlTypeName.DECIMAL) {
      if (capDecimalScale) {
        // Only the scale is capped and the precision is kept. For example, a scale of 20 against a
        // maximum of 18 becomes 18.
        int maxScale = typeFactory.getTypeSystem().getMaxNumericScale();
        result = typeFactory.createSqlType(SqlTypeName.DECIMAL, result.getPrecision(),
            Math.min(result.getScale(), maxScale));
      }
    }
    // Nullability is applied last because a type rebuilt with createSqlType comes back NOT NULL.
    return typeFactory.createTypeWithNullability(result, nullability);
  }
}
