package com.aliyun.odps.lot.cbo.expr;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.optimizer.Configurable;

import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexExecutor;

/**
 * One way of folding constant calls; OdpsExecutorImpl offers each call to its executors in turn.
 * reduce gives back a literal for a call it could evaluate, else the call itself.
 */
public interface OdpsExecutor extends RexExecutor, Configurable<OdpsRelContext> {

  /** Whether this executor can evaluate the call. */
  boolean supports(RexCall call);
}
