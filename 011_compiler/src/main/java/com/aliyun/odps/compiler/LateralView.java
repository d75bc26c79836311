/*
 * Table-expression node for a LATERAL VIEW clause over an operand, with an optional OUTER. The
 * operand sits in the superclass's slot 0. The function call, the table alias and the column
 * aliases occupy slots 1 to 3 here, and the outer flag is a plain field.
 */
package com.aliyun.odps.compiler;

public class LateralView extends UnaryTableExpression {
  protected static final int CHILD_COUNT = 4;

  private FunctionCall function;
  private Identifier tableAlias;
  private SyntaxTreeNodeList<Identifier> columnAliases;
  private boolean outer;

  public LateralView(ParseTreeInfo pt, TableExpression operand, FunctionCall function, Identifier tableAlias, SyntaxTreeNodeList<Identifier> columnAliases, boolean outer) {
    super(pt, operand);
    setFunction(function);
    setTableAlias(tableAlias);
    setColumnAliases(columnAliases);
    this.outer = outer;
  }

  public FunctionCall getFunction() {
    return function;
  }

  public void setFunction(FunctionCall function) {
    setChild(1, function);
  }

  public Identifier getTableAlias() {
    return tableAlias;
  }

  public void setTableAlias(Identifier tableAlias) {
    setChild(2, tableAlias);
  }

  public SyntaxTreeNodeList<Identifier> getColumnAliases() {
    return columnAliases;
  }

  public void setColumnAliases(SyntaxTreeNodeList<Identifier> columnAliases) {
    setChild(3, columnAliases);
  }

  public boolean isOuter() {
    return outer;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 1:
        function = replaceChild(id, function, child);
        break;
      case 2:
        tableAlias = replaceChild(id, tableAlias, child);
        break;
      case 3:
        columnAliases = replaceChild(id, columnAliases, child);
        break;
      default:
        // Id 0, the operand, is handled by the superclass.
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder().append(getOperand()).append(" LATERAL VIEW ");
    buf.append(outer ? "OUTER " : "").append(function).append(' ').append(tableAlias);
    // The column alias list must not be null, since isEmpty is called on it. When it is empty, AS
    // is left out. Otherwise the output reads like t LATERAL VIEW OUTER f(x) v AS c1, c2.
    return columnAliases.isEmpty() ? buf.toString()
        : appendList(buf.append(" AS "), columnAliases, ", ").toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
