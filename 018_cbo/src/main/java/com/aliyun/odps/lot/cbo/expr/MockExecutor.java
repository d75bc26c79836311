package com.aliyun.odps.lot.cbo.expr;

import com.aliyun.odps.lot.cbo.OdpsRelContext;

import java.util.List;

import org.apache.calcite.adapter.enumerable.RexImpTable;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexExecutorImpl;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * The executor of local and test runs, standing in for the service's native evaluator: calls of
 * standard operators, and of the project's built-in operators of a standard kind, are evaluated by
 * Calcite's generated-code executor.
 */
public class MockExecutor implements OdpsExecutor {

  protected OdpsRelContext ctx;

  @Override
  public void set(OdpsRelContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public boolean supports(RexCall call) {
    return standard(call.getOperator()) != null
        && call.getOperands().stream().allMatch(o -> o instanceof RexLiteral);
  }

  /**
   * The operator Calcite's executor implements for op: op itself, or for one of the project's
   * built-in operators (EQ, GE, PLUS ...) the standard operator of its kind and syntax; else null.
   */
  private static SqlOperator standard(SqlOperator op) {
    // These are operators Calcite's executor implements directly.
    if (RexImpTable.INSTANCE.get(op) != null) {
      return op;
    }
    // OTHER kinds are too broad to match by kind and would pick unrelated standard operators.
    if (op.getKind() == SqlKind.OTHER_FUNCTION || op.getKind() == SqlKind.OTHER) {
      return null;
    }
    // The first standard operator of the same kind and syntax that Calcite implements is chosen.
    // For example, a binary operator of kind EQUALS maps to the standard EQUALS.
    for (SqlOperator std : SqlStdOperatorTable.instance().getOperatorList()) {
      if (std.getKind() == op.getKind() && std.getSyntax() == op.getSyntax()
          && RexImpTable.INSTANCE.get(std) != null) {
        return std;
      }
    }
    return null;
  }

  @Override
  public void reduce(RexBuilder rexBuilder, List<RexNode> constExps, List<RexNode> reducedValues) {
    for (RexNode exp : constExps) {
      if (!(exp instanceof RexCall) || !supports((RexCall) exp)) {
        reducedValues.add(exp);
        continue;
      }
      try {
        RexCall call = (RexCall) exp;
        // The call is rebuilt with its own type, so the folded literal keeps that type.
        RexNode std = rexBuilder.makeCall(call.getType(), standard(call.getOperator()),
            call.getOperands());
        new RexExecutorImpl(null).reduce(rexBuilder, java.util.Collections.singletonList(std),
            reducedValues);
      } catch (RuntimeException e) {
        // A call that fails to compile or evaluate is left as it is.
        reducedValues.add(exp);
      }
    }
  }
}
