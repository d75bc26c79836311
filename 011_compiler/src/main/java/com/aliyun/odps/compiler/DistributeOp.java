/*
 * Data operator of a DISTRIBUTE BY step; it resolves the distribute expressions against the
 * operand's columns at construction and passes those columns through unchanged.
 */
package com.aliyun.odps.compiler;

import java.util.List;

/**
 * Spreads the operand's rows over workers by the given expressions; the columns are the
 * operand's.
 */
public class DistributeOp extends UnaryTableOp {

  SyntaxTreeNodeList<Expression> distributeByList;
  List<ColumnInfo> columns;

  public DistributeOp(ParseTreeInfo pt, DataOp operand, SyntaxTreeNodeList<Expression> distributeByList) {
    super(pt, operand);
    this.distributeByList = distributeByList;
    resolveColumns(operand, this.distributeByList);
    // columns() returns what the operand returned here at construction; it does not call the
    // operand again.
    columns = operand.columns();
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
    buf.append("DISTRIBUTE ");
    appendList(buf, distributeByList, ",");
    // The text reads this step first and then its operand after the arrow, as in DISTRIBUTE a,b<-
    // followed by the operand.
    buf.append("<-");
    return getOperand().toString(buf);
  }
}
