/*
 * An operator that relabels its operand's columns with the alias as their table name. Its column
 * list is built once in the constructor, and it takes part in both data-op and tree visiting.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the operand's columns a new table name, as a FROM alias does; each keeps its key.
 */
public class TableAliasOp extends UnaryTableOp {

  final String alias;
  List<ColumnInfo> columns;

  public TableAliasOp(ParseTreeInfo pt, DataOp operand, String alias) {
    super(pt, operand);
    this.alias = alias;
    List<ColumnInfo> in = operand.columns();
    columns = new ArrayList<ColumnInfo>(in.size());
    // Each copy keeps the source, index, name, unique name and type; only the table name becomes
    // the alias. Since new ColumnInfo objects are made, later changes to the operand's columns are
    // not seen here.
    for (ColumnInfo c : in) {
      columns.add(new ColumnInfo(c.from, c.index, alias, c.name, c.uniqueName, c.type));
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
    // Prints, e.g., "ALIAS t<-" followed by the operand's own text.
    buf.append("ALIAS ").append(alias).append("<-");
    return getOperand().toString(buf);
  }
}
