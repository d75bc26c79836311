package com.aliyun.odps.lot.cbo.expr;

import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;

import org.apache.calcite.rex.RexCall;

/**
 * The Java executor for local runs, where no function resolver is at hand: any builtin call that
 * carries its Java implementation is evaluated.
 */
public class LocalJavaExecutor extends JavaExecutor {

  @Override
  public boolean supports(RexCall call) {
    // This checks no per-call availability; being builtin with an evaluator is enough.
    return isEvaluable(call) && call.getOperator() instanceof OdpsSqlFunction
        && ((OdpsSqlFunction) call.getOperator()).isBuiltin();
  }
}
