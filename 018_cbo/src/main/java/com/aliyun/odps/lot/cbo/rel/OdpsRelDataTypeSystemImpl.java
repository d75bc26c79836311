package com.aliyun.odps.lot.cbo.rel;

import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rel.type.RelDataTypeSystemImpl;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Type limits of this engine: STRING is VARCHAR of unbounded length (Integer.MAX_VALUE), so
 * character and binary lengths are not capped; decimals go up to precision 38 and scale 18;
 * timestamps carry nanoseconds.
 */
public class OdpsRelDataTypeSystemImpl extends RelDataTypeSystemImpl {
  /**
   * The class holds no state, so one shared instance is enough.
   */
  public static final RelDataTypeSystem INSTANCE = new OdpsRelDataTypeSystemImpl();

  @Override
  public int getMaxPrecision(SqlTypeName typeName) {
    switch (typeName) {
      case CHAR:
      case VARCHAR:
      case BINARY:
      case VARBINARY:
        return Integer.MAX_VALUE;
      case DECIMAL:
        // Tied to getMaxNumericPrecision, so the two DECIMAL limits cannot drift apart.
        return getMaxNumericPrecision();
      case TIMESTAMP:
        // Nine fractional digits of a second give nanosecond timestamps.
        return 9;
      default:
        return super.getMaxPrecision(typeName);
    }
  }

  @Override
  public int getMaxNumericPrecision() {
    return 38;
  }

  @Override
  public int getMaxNumericScale() {
    return 18;
  }
}
