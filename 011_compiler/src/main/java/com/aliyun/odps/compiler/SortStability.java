/*
 * Scans data operators and tracks, per operator, which columns are known to be sort-stable,
 * through the inherit, add, clear and input helpers of ColumnAnalysisScanner. Joins, applies and
 * windows call inherit, and aggregations and distributions clear the set. A full sort clears it
 * and then adds its plain column order keys, and a select marks each output column whose
 * expression passes test against the input set. test walks an expression and fails on any column
 * outside that set or any resolved function that is not deterministic.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.Function;
import com.aliyun.odps.compiler.function.FunctionHint;
import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;
import com.aliyun.odps.compiler.function.udf.UdfFunction;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class SortStability extends ColumnAnalysisScanner {

  @Override
  public Void visit(JoinOp t, Void p) {
    super.visit(t, p);
    inherit(t);
    return null;
  }

  @Override
  public Void visit(ApplyOp t, Void p) {
    super.visit(t, p);
    inherit(t);
    return null;
  }

  @Override
  public Void visit(WindowOp t, Void p) {
    super.visit(t, p);
    inherit(t);
    return null;
  }

  @Override
  public Void visit(SelectOp t, Void p) {
    super.visit(t, p);
    // Relies on expressions() and columns having the same length and order, since each column
    // takes the next expression.
    Iterator<ExpressionColumnSpec> colSpecIt = t.expressions().iterator();
    for (ColumnInfo c : t.columns) {
      if (test(colSpecIt.next(), t)) {
        add(t, c);
      }
    }
    return null;
  }

  @Override
  public Void visit(AggOp t, Void p) {
    super.visit(t, p);
    clear(t);
    return null;
  }

  @Override
  public Void visit(DistributeOp t, Void p) {
    super.visit(t, p);
    clear(t);
    return null;
  }

  @Override
  public Void visit(SortOp t, Void p) {
    super.visit(t, p);
    clear(t);

    // only a full (non-partial) sort marks its plain order-by columns as sort-stable
    if (!t.partial) {
      for (OrderByExpression orderExp : t.orderByList) {
        Expression exp = orderExp.getExpression();
        if (exp instanceof ColumnVariableFactor) {
          ColumnInfo c = TreeExt.colRef((ColumnVariableFactor) exp);
          add(t, c);
        }
      }
    }

    return null;
  }

  @Override
  boolean union(boolean l, boolean r) {
    // Merged flags are always false, whatever the inputs.
    return false;
  }

  @Override
  boolean test(SyntaxTreeNode exp, final DataOp currentOp) {
    // A one-element array lets the anonymous scanner change the flag, because a captured local
    // must be effectively final.
    final Set<ColumnKey> sortStableCols = input(currentOp);
    // Starts as true; any column or function that is not stable sets it to false.
    final boolean[] sortStable = new boolean[] {true};
    exp.accept(new TreeScanner<Void, Void>() {
      @Override
      public Void visit(ColumnVariableFactor t, Void v) {
        super.visit(t, v);
        ColumnInfo c = TreeExt.colRef(t);
        assert (c != null);
        if (!sortStableCols.contains(c)) {
          sortStable[0] = false;
        }
        return null;
      }

      @Override
      public Void visit(FunctionCall t, Void v) {
        super.visit(t, v);
        ResolvedFunctionSignature sig = TreeExt.sig(t);
        // Calls whose signature or target did not resolve leave the flag unchanged.
        if (sig != null && sig.getTarget() != null) {
          final Function target = sig.getTarget();
          // AND-s the flag with the current value.
          sortStable[0] = sortStable[0] && isDeterministic(target);
          return null;
        }

        return null;
      }

      @Override
      public Void scan(SyntaxTreeNode t, Void v) {
        if (t == null) {
          return null;
        }
        if (!sortStable[0]) {
          // early termination
          return null;
        }
        super.scan(t, v);
        return null;
      }
    }, null);

    return sortStable[0];
  }

  // UDF can be marked deterministic or non-deterministic. A UDF is by default
  // deterministic even if unmarked.
  static boolean isDeterministic(Function target) {
    if (target.isDeterministic()) {
      return true;
    }
    if (!(target instanceof UdfFunction)) {
      // other functions do not bear determinism hint
      return false;
    }
    Map<String, FunctionHint> hints = ((UdfFunction) target).getHints();
    if (hints == null) {
      // by default, a UDF is deterministic
      return true;
    }
    final String UDF_DETERMINISTIC = "odps.udf.hint.IsDeterministic";
    // Only a hint value of exactly "false" makes a UDF non-deterministic; equals is
    // case-sensitive, so "FALSE" or "no" still counts as deterministic.
    FunctionHint det = hints.get(UDF_DETERMINISTIC);
    if (det == null || !det.getValue().equals("false")) {
      // IsDeterministic unmarked or marked true
      return true;
    }
    return false;
  }

}
