package com.aliyun.odps.lot.cbo.expr;

import com.aliyun.odps.lot.cbo.OdpsRelContext;

import java.util.List;

import org.apache.calcite.adapter.enumerable.RexImpTable;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexExecutorImpl;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;

/**
 * The executor of local and test runs, standing in for the service's native evaluator: calls of
 * standard operators are evaluated by Calcite's generated-code executor.
 */
public class MockExecutor implements OdpsExecutor {

  protected OdpsRelContext ctx;

  @Override
  public void set(OdpsRelContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public boolean supports(RexCall call) {
    return RexImpTable.INSTANCE.get(call.getOperator()) != null
        && call.getOperands().stream().allMatch(o -> o instanceof RexLiteral);
  }

  @Override
  public void reduce(RexBuilder rexBuilder, List<RexNode> constExps, List<RexNode> reducedValues) {
    for (RexNode exp : constExps) {
      if (!(exp instanceof RexCall) || !supports((RexCall) exp)) {
        reducedValues.add(exp);
        continue;
      }
      try {
        new RexExecutorImpl(null).reduce(rexBuilder, java.util.Collections.singletonList(exp),
            reducedValues);
      } catch (RuntimeException e) {
        reducedValues.add(exp);
      }
    }
  }
}
