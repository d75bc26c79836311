/*
 * A column analysis over data operators that collects, for each operator, the columns whose values
 * may not repeat across runs. Each visit first lets the superclass handle the operator, then adds
 * that operator's columns when test finds either a non-deterministic function call or a read of a
 * column already marked in the operator's input. The two maps come from outside: in sortStableCols
 * a non-empty set for an operand counts as a stable row order, and the columns in
 * floatToStringCols are marked outright.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.ResolvedFunctionSignature;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Marks the columns whose values may differ from one run to the next: those computed by a
 * non-deterministic function or from such a column, the strings made of floating point numbers,
 * and the window function results over rows of no stable order.
 */
class Deterministic extends ColumnAnalysisScanner {

  final Map<DataOp, Set<ColumnKey>> sortStableCols;
  final Map<DataOp, Set<ColumnKey>> floatToStringCols;

  Deterministic(Map<DataOp, Set<ColumnKey>> sortStableCols,
                Map<DataOp, Set<ColumnKey>> floatToStringCols) {
    this.sortStableCols = sortStableCols;
    this.floatToStringCols = floatToStringCols;
  }

  @Override
  public Void visit(SelectOp t, Void p) {
    super.visit(t, p);
    Iterator<ExpressionColumnSpec> colSpecIt = t.expressions().iterator();
    // Columns and expressions are walked in step, so a select needs one expression per output
    // column, in the same order.
    for (ColumnInfo c : t.columns) {
      if (test(colSpecIt.next(), t)) {
        add(t, c);
      }
    }
    Set<ColumnKey> floatToString = floatToStringCols.get(t);
    if (floatToString != null) {
      cols(t).addAll(floatToString);
    }
    return null;
  }

  @Override
  public Void visit(WindowOp t, Void p) {
    super.visit(t, p);
    Set<ColumnKey> stable = sortStableCols.get(t.getOperand());
    boolean ordered = stable != null && !stable.isEmpty();
    // Window results follow the operand's columns, so window i is column first + i; with an
    // operand of 3 columns, window 0 is column 3.
    int first = t.getOperand().columns().size();
    for (int i = 0; i < t.windows.size(); i++) {
      // Without a stable order every window result is marked, whatever its expression.
      if (!ordered || test(t.windows.get(i), t)) {
        add(t, t.columns().get(first + i));
      }
    }
    return null;
  }

  @Override
  public Void visit(AggOp t, Void p) {
    super.visit(t, p);
    if (t.aggs != null) {
      for (int i = 0; i < t.aggs.size(); i++) {
        if (test(t.aggs.get(i), t)) {
          add(t, t.aggCols.get(i));
        }
      }
    }
    return null;
  }

  @Override
  public Void visit(ApplyOp t, Void p) {
    super.visit(t, p);
    if (test(t.function, t)) {
      cols(t).addAll(t.outputColumns);
    }
    return null;
  }

  @Override
  boolean union(boolean l, boolean r) {
    // A merged column may come from either branch.
    return l || r;
  }

  @Override
  boolean test(SyntaxTreeNode exp, DataOp currentOp) {
    final Set<ColumnKey> nondeterministic = input(currentOp);
    final boolean[] found = new boolean[1];
    exp.accept(new TreeScanner<Void, Void>() {
      @Override
      public Void visit(ColumnVariableFactor t, Void v) {
        if (nondeterministic.contains(TreeExt.colRef(t))) {
          found[0] = true;
        }
        return null;
      }

      @Override
      public Void visit(FunctionCall t, Void v) {
        super.visit(t, v);
        ResolvedFunctionSignature sig = TreeExt.sig(t);
        if (sig != null && sig.getTarget() != null
            && !SortStability.isDeterministic(sig.getTarget())) {
          found[0] = true;
        }
        return null;
      }
    }, null);
    return found[0];
  }
}
