package com.aliyun.odps.lot.cbo.type;

import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandTypeChecker;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeTransforms;

/**
 * Type rules shared by LAG and LEAD: {@code (expr [, offset [, default]])}, returning the type of
 * {@code expr}, nullable because the row at the offset may not exist.
 */
public class OdpsSqlLeadLagAggFunction {

  /**
   * FORCE_NULLABLE makes the result nullable even when expr is NOT NULL, because the offset can
   * fall outside the partition.
   */
  public static final SqlReturnTypeInference RETURN_TYPE =
      ReturnTypes.cascade(ReturnTypes.ARG0, SqlTypeTransforms.FORCE_NULLABLE);

  /**
   * One, two or three operands. The offset must be numeric; expr and default may be any type.
   */
  public static final SqlOperandTypeChecker OPERAND_TYPES = OperandTypes.or(
      OperandTypes.ANY,
      OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.NUMERIC),
      OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.NUMERIC, SqlTypeFamily.ANY));

  private OdpsSqlLeadLagAggFunction() {
  }
}
