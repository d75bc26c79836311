/*
 * Sort operator over a single input that keeps the order-by list and a partial flag; its output
 * columns are the input's columns unchanged.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

public class SortOp extends UnaryTableOp {

  boolean partial;
  SyntaxTreeNodeList<OrderByExpression> orderByList;
  List<ColumnInfo> columns = null;

  SortOp(ParseTreeInfo pt, DataOp operand, boolean partial, SyntaxTreeNodeList<OrderByExpression> orderByList) {
    super(pt, operand);

    this.partial = partial;
    this.orderByList = orderByList;
    // Order-by columns are resolved against the operand first; the output list is then copied
    // once, so later changes to the operand's list do not show through.
    resolveColumns(operand, this.orderByList);

    columns = new ArrayList<>(operand.columns());
  }

  @Override
  public List<ColumnInfo> columns() {
    return columns;
  }

  @Override
  public <R, P> R accept(DataOpVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public StringBuilder toString(StringBuilder buf) {
    buf.append("SORT ");
    appendList(buf, orderByList, ",");
    buf.append("<-");
    return getOperand().toString(buf);
  }
}
