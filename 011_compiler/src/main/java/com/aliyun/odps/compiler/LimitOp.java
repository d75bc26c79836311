/*
 * A plan operator for a row limit over a single operand, where limit and offset are plain numbers
 * rather than expressions.
 */
package com.aliyun.odps.compiler;

import java.util.List;

/**
 * Keeps at most limit of the operand's rows after skipping offset; the columns are the operand's.
 */
public class LimitOp extends UnaryTableOp {

  final long limit;
  final long offset;
  List<ColumnInfo> columns;

  public LimitOp(ParseTreeInfo pt, DataOp operand, long limit, long offset) {
    super(pt, operand);
    this.limit = limit;
    this.offset = offset;
    // The column list is read from the operand once, when the operator is built.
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
    buf.append("LIMIT ");
    // An offset of 0 is not printed, so limit 10 with no offset reads "LIMIT 10<-" followed by the
    // operand.
    if (offset != 0) {
      buf.append(offset).append(", ");
    }
    buf.append(limit).append("<-");
    return getOperand().toString(buf);
  }
}
