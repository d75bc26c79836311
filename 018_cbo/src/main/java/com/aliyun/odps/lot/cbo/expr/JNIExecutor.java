/*
 * Folds constant builtin calls through the native evaluator JNIEvaluator by round-tripping SQL
 * text. reduce checks each expression with supports, renders it with toSql, and turns the returned
 * text back into a value with parse, which then becomes a literal of the call's type.
 */
package com.aliyun.odps.lot.cbo.expr;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimeString;
import org.apache.calcite.util.TimestampString;

/**
 * Evaluates builtin calls in the planner's native expression evaluator (JNIEvaluator): the call
 * goes in as SQL text, the result comes back as text and becomes a literal of the call's type.
 */
public class JNIExecutor implements OdpsExecutor {

  protected OdpsRelContext ctx;

  @Override
  public void set(OdpsRelContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public boolean supports(RexCall call) {
    // Every operand must be a literal because toSql casts each operand to RexLiteral, so a nested
    // call or input ref would fail that cast.
    return call.getOperator() instanceof OdpsSqlFunction
        && ((OdpsSqlFunction) call.getOperator()).isBuiltin()
        && ExecutorUtils.isExecutableBuiltinFunction(call)
        && call.getOperands().stream().allMatch(o -> o instanceof RexLiteral);
  }

  @Override
  public void reduce(RexBuilder rexBuilder, List<RexNode> constExps, List<RexNode> reducedValues) {
    for (RexNode exp : constExps) {
      // Anything not evaluated is passed through unchanged, so reducedValues keeps one entry per
      // constExps entry, in the same order.
      if (!(exp instanceof RexCall) || !supports((RexCall) exp)) {
        reducedValues.add(exp);
        continue;
      }
      String result = JNIEvaluator.evaluate(toSql((RexCall) exp));
      // The true flag lets the builder cast the parsed value to the call's exact type; for
      // example, parsed text "42" for a BIGINT call becomes a BIGINT literal.
      reducedValues.add(rexBuilder.makeLiteral(parse(result, exp.getType().getSqlTypeName()),
          exp.getType(), true));
    }
  }

  static String toSql(RexCall call) {
    // Operands are joined with ", " inside the operator name's parentheses; for example, a call
    // with the literals 'a' and 1 renders as NAME('a', 1).
    return call.getOperator().getName() + "(" + call.getOperands().stream()
        .map(o -> toSql((RexLiteral) o)).collect(Collectors.joining(", ")) + ")";
  }

  private static String toSql(RexLiteral literal) {
    Object value = literal.getValue2();
    // A null value renders as SQL NULL whatever the literal's type.
    if (value == null) {
      return "NULL";
    }
    switch (literal.getTypeName()) {
      case DECIMAL:
        // toPlainString avoids exponent notation: a value printed as 1E+3 is written as 1000.
        return literal.getValueAs(BigDecimal.class).toPlainString();
      case DATE:
        return "DATE '" + literal.getValueAs(DateString.class) + "'";
      case TIME:
        return "TIME '" + literal.getValueAs(TimeString.class) + "'";
      case TIMESTAMP:
        return "TIMESTAMP '" + literal.getValueAs(TimestampString.class) + "'";
      default:
        break;
    }
    if (value instanceof String) {
      // Embedded single quotes are doubled, so the string it's renders as 'it''s'.
      return "'" + ((String) value).replace("'", "''") + "'";
    }
    return value.toString();
  }

  static Object parse(String text, SqlTypeName type) {
    // A Java null or the text NULL in any letter case gives a null value, and so a null literal.
    if (text == null || text.equalsIgnoreCase("NULL")) {
      return null;
    }
    switch (type) {
      case BOOLEAN:
        return Boolean.parseBoolean(text);
      case TINYINT:
      case SMALLINT:
      case INTEGER:
      case BIGINT:
      case DECIMAL:
        return new BigDecimal(text);
      case FLOAT:
      case REAL:
      case DOUBLE:
        return Double.parseDouble(text);
      default:
        // Other types, such as character, date and time, keep the text as returned.
        return text;
    }
  }
}
