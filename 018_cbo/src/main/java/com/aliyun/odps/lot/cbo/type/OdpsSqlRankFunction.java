/*
 * Builds a builtin window-ranking aggregate named after its SqlKind, taking no operands, returning
 * a nullable BIGINT, always requiring OVER, with the ordering requirement set by the caller and
 * framing disallowed.
 */
package com.aliyun.odps.lot.cbo.type;

import com.google.common.collect.ImmutableMap;

import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;

/**
 * Rank
 */
public class OdpsSqlRankFunction extends OdpsSqlAggFunction {
  public OdpsSqlRankFunction(boolean requiresOrder, SqlKind kind) {
    super("", kind.name(), kind, ReturnTypes.BIGINT_FORCE_NULLABLE, null, null,
          OperandTypes.NILADIC, SqlFunctionCategory.NUMERIC, /** isBuiltin */ true,
          /** requiresOrder */ requiresOrder, /** requireOver */ true,
          ImmutableMap.of());
  }

  @Override public boolean allowsFraming() {
    return false;
  }
}
