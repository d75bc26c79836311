package com.aliyun.odps.lot.cbo.expr;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.OdpsRexCall;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;

import java.util.List;

import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;

/**
 * Evaluates a call in this JVM through the Java implementation the compiler attached to it (the
 * evaluator of an OdpsRexCall), on the values of its literal operands.
 */
public class JavaExecutor implements OdpsExecutor {

  protected OdpsRelContext ctx;

  @Override
  public void set(OdpsRelContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public boolean supports(RexCall call) {
    return isEvaluable(call) && ExecutorUtils.isJavaExecutorAvailable(call, ctx);
  }

  /** An OdpsRexCall with an evaluator, all of whose operands are literals. */
  protected static boolean isEvaluable(RexCall call) {
    // A null evaluator means the call has no Java implementation.
    return call instanceof OdpsRexCall && ((OdpsRexCall) call).getEvaluator() != null
        && call.getOperands().stream().allMatch(o -> o instanceof RexLiteral);
  }

  @Override
  public void reduce(RexBuilder rexBuilder, List<RexNode> constExps, List<RexNode> reducedValues) {
    for (RexNode exp : constExps) {
      if (!(exp instanceof RexCall) || !isEvaluable((RexCall) exp)) {
        reducedValues.add(exp);
        continue;
      }
      OdpsRexCall call = (OdpsRexCall) exp;
      Object[] args = call.getOperands().stream()
          .map(o -> OdpsRelOptUtils.getLiteralValue((RexLiteral) o)).toArray();
      Object value;
      try {
        value = call.getEvaluator().apply(args);
      } catch (RuntimeException e) {
        // a call that fails is left as it is, to fail when it runs
        reducedValues.add(exp);
        continue;
      }
      // The literal takes the call's type, with a cast allowed.
      reducedValues.add(rexBuilder.makeLiteral(value, call.getType(), true));
    }
  }
}
