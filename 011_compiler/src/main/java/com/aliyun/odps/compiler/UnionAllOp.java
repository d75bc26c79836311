/*
 * Builds its output column list once, in the constructor, and prints as UNION ALL(left, right)
 * through each operand's toString(StringBuilder).
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * All rows of both operands; the columns are named and typed after the left one.
 */
public class UnionAllOp extends BinaryTableOp {

  List<ColumnInfo> columns;

  public UnionAllOp(ParseTreeInfo pt, DataOp lhs, DataOp rhs) {
    super(pt, lhs, rhs);
    // Each new column belongs to this node at position i; the right operand's columns are never
    // read, and replacing an operand later does not rebuild this list.
    List<ColumnInfo> in = lhs.columns();
    columns = new ArrayList<ColumnInfo>(in.size());
    for (int i = 0; i < in.size(); i++) {
      ColumnInfo c = in.get(i);
      columns.add(new ColumnInfo(this, i, c.name, c.type));
    }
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
    buf.append("UNION ALL(");
    lhs.toString(buf).append(", ");
    return rhs.toString(buf).append(')');
  }
}
