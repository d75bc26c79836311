/*
 * Marks the SelectOp output columns whose expression casts a floating-point value to a string
 * type, or that is a bare reference to a column in the op's input set. The op's columns and
 * expressions are walked in parallel after the children are visited. union combines two flags with
 * logical OR, and test is the check that adds a column.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.AbstractStringType;
import com.aliyun.odps.compiler.type.FloatingPointType;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class FloatingToString extends ColumnAnalysisScanner {

  Map<DataOp, Set<ColumnKey>> op2DirectFromInputCols;

  FloatingToString(Map<DataOp, Set<ColumnKey>> op2DirectFromInputCols) {
    this.op2DirectFromInputCols = op2DirectFromInputCols;
  }

  @Override
  public Void visit(SelectOp t, Void p) {
    super.visit(t, p);
    Iterator<ExpressionColumnSpec> colSpecIt = t.expressions().iterator();
    // Assumes one expression per output column in the same order; a shorter expression list throws
    // NoSuchElementException.
    for (ColumnInfo c : t.columns) {
      if (test(colSpecIt.next(), t))
        add(t, c);
    }
    return null;
  }

  @Override
  boolean union(boolean l, boolean r) {
    return l || r;
  }

  @Override
  boolean test(SyntaxTreeNode exp, DataOp currentOp) {
    if (!(exp instanceof ExpressionColumnSpec))
      return false;
    exp = ((ExpressionColumnSpec) exp).getExpression();
    if (exp instanceof CastFunction) {
      CastFunction castFun = (CastFunction) exp;
      if (!(TreeExt.type(castFun.getExpression()) instanceof FloatingPointType))
        return false;
      if (!(TreeExt.type(exp) instanceof AbstractStringType))
        return false;

      if (exp instanceof ColumnVariableFactor) {
        Set<ColumnKey> fromInputCols = op2DirectFromInputCols.get(currentOp);
        if (fromInputCols.contains(TreeExt.colRef((ColumnVariableFactor) exp))) {
          return false;
        }
      }
      return true;
    } else if (exp instanceof ColumnVariableFactor) {
      Set<ColumnKey> input = input(currentOp);
      if (input.contains(TreeExt.colRef((ColumnVariableFactor) exp))) {
        return true;
      }
    }

    return false;
  }
}
