package com.aliyun.odps.compiler;

/**
 * Makes the plan of what a branch of IF statements does: an op made inside a branch is wrapped in
 * an IfOp for the branch and for each enclosing branch, so it takes effect only when every
 * condition on the way picks it.
 */
final class IfOpConstructor {

  private IfOpConstructor() {
  }

  /**
   * The op wrapped for the branches of the scope and its enclosing scopes; scopes still in their
   * condition add no IfOp.
   */
  static IfOp construct(IfStatementScope scope, DataOp op) {
    DataOp result = op;
    // Walking from the innermost scope outward leaves the outermost IF at the top of the result.
    for (IfStatementScope s = scope; s != null; s = s.outerScope) {
      if (s.stage == IfStatementScope.Stage.TRUEBRANCH) {
        // The other slot is left null so that merge can fill it with the previous value.
        result = new IfOp(op.pt, s.ast, result, null);
      } else if (s.stage == IfStatementScope.Stage.FALSEBRANCH) {
        result = new IfOp(op.pt, s.ast, null, result);
      }
    }
    // Some scope on the chain must be in a branch; with none, op itself comes back and the cast
    // fails unless op is an IfOp.
    return (IfOp) result;
  }

  /**
   * The value of a variable assigned in a branch: where a condition does not pick the new op, the
   * previous value stays.
   */
  static DataOp merge(DataOp previous, IfOp newOp) {
    if (previous == null) {
      return newOp;
    }
    // every branch on the way that does not lead to the new op keeps the previous value
    DataOp o = newOp;
    // At each level, follows the branch that is set and fills the empty one, stopping at the first
    // op that is no IfOp.
    while (o instanceof IfOp) {
      IfOp op = (IfOp) o;
      if (op.trueBranch == null) {
        op.trueBranch = previous;
        o = op.falseBranch;
      } else {
        op.falseBranch = previous;
        o = op.trueBranch;
      }
    }
    // newOp is changed in place and returned.
    return newOp;
  }

  /**
   * Adds a sink that writes only when the branches it stands in pick it; outside an IF statement
   * (or in its condition) the sink is added as it is.
   */
  static void tryAddConditionalTableSink(SyntaxTreeNodeList<DataOp> sinks, DataOp sink,
                                         IfStatementScope scope) {
    if (scope == null || scope.stage == IfStatementScope.Stage.CONDITION) {
      sinks.add(sink);
      return;
    }
    IfOp op = construct(scope, sink);
    // Marks every wrapper on the path down to the sink, but not the sink itself.
    for (DataOp o = op; o instanceof IfOp; ) {
      IfOp ifOp = (IfOp) o;
      ifOp.isForSink = true;
      o = ifOp.trueBranch != null ? ifOp.trueBranch : ifOp.falseBranch;
    }
    sinks.add(op);
  }
}
