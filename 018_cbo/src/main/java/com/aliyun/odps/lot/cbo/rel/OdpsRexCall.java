/*
 * Extends Calcite's call expression with three extras: a parent operator name, an optional
 * evaluator over an argument array, and a string map of source properties. getLineInfo labels the
 * call with the token position stored in those properties. clone carries all three extras onto the
 * new call. computeDigest appends the target type to the untyped digest of certain casts.
 */
package com.aliyun.odps.lot.cbo.rel;

import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.google.common.collect.ImmutableMap;

import java.io.StringWriter;
import java.util.List;
import java.util.function.Function;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlOperator;

/**
 * A {@code RexCall} that also keeps the parent operator, an optional evaluator
 * and source properties such as the token position.
 **/
public class OdpsRexCall extends RexCall {

  /**
   * Null when the call is built through the three-argument constructor.
   */
  private final String parentOperator;
  private final Function<Object[], Object> evaluator;
  /**
   * May be null; getLineInfo checks for that before reading any key.
   */
  private ImmutableMap<String, String> properties;

  public OdpsRexCall(RelDataType type, SqlOperator operator,
                     String parentFunction, List<? extends RexNode> operandList,
                     ImmutableMap<String, String> properties) {
    this(type, operator, parentFunction, operandList, null, properties);
  }

  public OdpsRexCall(RelDataType type, SqlOperator operator,
                     List<? extends RexNode> operandList) {
    this(type, operator, null, operandList, null, null);
  }

  /**
   * True only when the operator is a SqlFunction that is not an OdpsSqlFunction, or a builtin
   * OdpsSqlFunction, and its upper-cased name is in CAST_NAMES; a non-builtin OdpsSqlFunction or
   * any other operator gives false.
   */
  private boolean isCast() {
    return op instanceof SqlFunction && !(op instanceof OdpsSqlFunction) || op instanceof OdpsSqlFunction && ((OdpsSqlFunction) op).isBuiltin()
           ? OdpsRelOptUtils.CAST_NAMES.contains(op.getName().toUpperCase())
           : false;
  }

  public OdpsRexCall(RelDataType type, SqlOperator operator,
                     String parentFunction, List<? extends RexNode> operandList,
                     Function<Object[], Object> evaluator, ImmutableMap<String, String> properties
  ) {
    super(type, operator, operandList);
    this.parentOperator = parentFunction;
    this.evaluator = evaluator;
    this.properties = properties;
  }

  public ImmutableMap<String, String> getProperties() {
    return properties;
  }

  public String getParentOperator() {
    return parentOperator;
  }

  public Function<Object[], Object> getEvaluator() {
    return evaluator;
  }

  public String getLineInfo() {
    StringWriter lineInfo = new StringWriter();
    lineInfo.append(getOperator().getName());
    if(properties != null && properties.get("token.line") != null) {
      lineInfo.append("(line(" + properties.get("token.line") + ","+  properties.get("token.col") +"," + properties.get("token.pos") + "))");
    }
    return lineInfo.toString();
  }

  /**
   * Carries the parent operator, evaluator and properties over, so rewrites that clone a call keep
   * its extras.
   */
  @Override
  public RexCall clone(RelDataType type, List<RexNode> operands) {
    return new OdpsRexCall(
        type, op, parentOperator, operands, evaluator, properties);
  }

  @Override
  protected String computeDigest(boolean withType) {
    String r = super.computeDigest(withType);
    if (!withType && isCast()) {
      // Casts to these types keep the target type in the digest; unbounded
      // character types do not.
      switch (type.getSqlTypeName()) {
        case VARCHAR:
        case CHAR:
          // There is no break after this if, so a bounded VARCHAR or CHAR falls through to the
          // DECIMAL group and also gets its full type string appended after a colon.
          if (type.getPrecision() == Integer.MAX_VALUE) {
            return r;
          }
        case DECIMAL:
        case ROW:
        case ARRAY:
        case MAP:
          r = r + ":" + type.getFullTypeString();
          break;
        default:
          break;
      }
    }
    return r;
  }
}
