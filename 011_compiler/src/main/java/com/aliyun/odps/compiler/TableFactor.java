package com.aliyun.odps.compiler;

public class TableFactor extends TableExpression {
  protected static final int CHILD_COUNT = 3;

  private TableExpression table;
  private Identifier alias;
  private SyntaxTreeNodeList<Identifier> columns;
  Object arg4;

  public TableFactor(ParseTreeInfo pt, TableExpression table, Identifier alias, SyntaxTreeNodeList<Identifier> columns, Object arg4) {
    super(pt);
    setTable(table);
    setAlias(alias);
    setColumns(columns);
    this.arg4 = arg4;
  }

  public TableExpression getTable() {
    return table;
  }

  public void setTable(TableExpression table) {
    setChild(0, table);
  }

  public Identifier getAlias() {
    return alias;
  }

  public void setAlias(Identifier alias) {
    setChild(1, alias);
  }

  public SyntaxTreeNodeList<Identifier> getColumns() {
    return columns;
  }

  public void setColumns(SyntaxTreeNodeList<Identifier> columns) {
    setChild(2, columns);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        table = replaceChild(id, table, child);
        break;
      case 1:
        alias = replaceChild(id, alias, child);
        break;
      case 2:
        columns = replaceChild(id, columns, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
