/*
 * Builds the output schema of a projection once, in the constructor. With append, the operand's
 * columns are copied in first as ready-made references, the caller's expressions follow, and each
 * resulting expression gets a ColumnInfo holding its position, a derived name and the expression's
 * type. The expression list is a child slot after the operand's slots; setExps replaces that list
 * but does not rebuild the column list, which stays as computed at construction.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * Projection: one output column per expression, named by its alias, or by the column it reads, or
 * _c followed by its position. With append the operand's columns come first, each read as it is.
 */
public class SelectOp extends UnaryTableOp {
  /**
   * The expression list takes the first slot id after those UnaryTableOp uses.
   */
  protected static final int CHILD_COUNT = UnaryTableOp.CHILD_COUNT + 1;

  SyntaxTreeNodeList<ExpressionColumnSpec> exps;
  SyntaxTreeNodeList<Hint> hints;
  List<ColumnInfo> columns;

  public SelectOp(ParseTreeInfo pt, DataOp operand, boolean append,
      SyntaxTreeNodeList<ExpressionColumnSpec> exps, SyntaxTreeNodeList<Hint> hints) {
    super(pt, operand);
    // The pass-through specs go in first, so their positions, and the _c numbering of later
    // expressions, count from the start of the combined list.
    SyntaxTreeNodeList<ExpressionColumnSpec> all = new SyntaxTreeNodeList<ExpressionColumnSpec>();
    if (append) {
      all.addAll(passThrough(operand));
    }
    all.addAll(exps);
    this.hints = hints;
    setExps(all);
    // Resolution runs on the stored combined list before the loop below reads each expression's
    // type.
    resolveColumns(operand, this.exps);
    columns = new ArrayList<ColumnInfo>(this.exps.size());
    for (int i = 0; i < this.exps.size(); i++) {
      ExpressionColumnSpec spec = this.exps.get(i);
      Expression exp = spec.getExpression();
      String name;
      // Worked case: append over an operand with columns a and b plus one unaliased expression a+1
      // gives names a, b and _c2, because i counts over the whole list and the pass-through
      // references are ColumnVariableFactor nodes named after their columns.
      if (spec.getAlias() != null) {
        name = spec.getAlias().name();
      } else if (exp instanceof ColumnVariableFactor) {
        name = ((ColumnVariableFactor) exp).getName().name();
      } else {
        name = "_c" + i;
      }
      columns.add(new ColumnInfo(this, i, name, TreeExt.type(exp)));
    }
  }

  public SelectOp(ParseTreeInfo pt, DataOp operand, boolean append,
      SyntaxTreeNodeList<ExpressionColumnSpec> exps) {
    this(pt, operand, append, exps, null);
  }

  public SelectOp(ParseTreeInfo pt, DataOp operand, SyntaxTreeNodeList<ExpressionColumnSpec> exps) {
    this(pt, operand, false, exps, null);
  }

  /**
   * Selects every column of the operand.
   */
  public SelectOp(ParseTreeInfo pt, DataOp operand) {
    // append is true and the extra list is empty, so the output columns are exactly the operand's,
    // in its order.
    this(pt, operand, true, new SyntaxTreeNodeList<ExpressionColumnSpec>(), null);
  }

  /**
   * Makes one unaliased reference per operand column, in the operand's column order, with the
   * column link and the type set straight from that column's ColumnInfo.
   */
  private static List<ExpressionColumnSpec> passThrough(DataOp operand) {
    List<ExpressionColumnSpec> specs = new ArrayList<ExpressionColumnSpec>();
    for (ColumnInfo c : operand.columns()) {
      ColumnVariableFactor ref = new ColumnVariableFactor(operand.pt, c.tableName, c.name);
      setColRef(ref, c);
      TreeExt.setType(ref, c.type);
      specs.add(new ExpressionColumnSpec(ref, null));
    }
    return specs;
  }

  public SyntaxTreeNodeList<ExpressionColumnSpec> expressions() {
    return exps;
  }

  public void setExps(SyntaxTreeNodeList<ExpressionColumnSpec> exps) {
    setChild(UnaryTableOp.CHILD_COUNT, exps);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    if (id == UnaryTableOp.CHILD_COUNT) {
      exps = replaceChild(id, exps, child);
    } else {
      super.setChild(id, child);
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
    buf.append("SELECT ");
    appendList(buf, exps, ", ");
    buf.append("<-");
    return getOperand().toString(buf);
  }
}
