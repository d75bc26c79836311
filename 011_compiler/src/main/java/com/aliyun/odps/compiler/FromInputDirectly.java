/*
 * Records the columns that pass straight through from input. This covers every table-scan column,
 * plus the select columns whose expression is a bare reference to a column in the op's input set.
 * union combines two flags with logical AND.
 */
package com.aliyun.odps.compiler;

import java.util.Iterator;
import java.util.Set;

class FromInputDirectly extends ColumnAnalysisScanner {

  @Override
  public Void visit(TableScanOp t, Void p) {
    super.visit(t, p);
    for (ColumnKey c : t.columns()) {
      add(t, c);
    }
    return null;
  }

  @Override
  public Void visit(SelectOp t, Void p) {
    super.visit(t, p);
    Iterator<ExpressionColumnSpec> colSpecIt = t.expressions().iterator();
    // Expressions are paired with the op's columns by position.
    for (ColumnInfo c : t.columns) {
      if (test(colSpecIt.next(), t))
        add(t, c);
    }
    return null;
  }

  @Override
  boolean union(boolean l, boolean r) {
    return l && r;
  }

  @Override
  boolean test(SyntaxTreeNode exp, DataOp currentOp) {
    if (!(exp instanceof ExpressionColumnSpec))
      return false;
    exp = ((ExpressionColumnSpec) exp).getExpression();

    if (exp instanceof ColumnVariableFactor) {
      Set<ColumnKey> input = input(currentOp);
      if (input.contains(TreeExt.colRef((ColumnVariableFactor) exp))) {
        return true;
      }
    }

    return false;
  }
}
