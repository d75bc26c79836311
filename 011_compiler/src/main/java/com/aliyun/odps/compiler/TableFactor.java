/*
 * A table expression in a FROM list, kept with an optional alias, column name list and table
 * sample in child slots 0 to 3. Every setter, including those the constructors call, writes
 * through setChild. The switch in setChild picks the field by slot number and passes any other
 * number on to the superclass. toString rebuilds the clause text from whichever of the four parts
 * are set.
 */
package com.aliyun.odps.compiler;

public class TableFactor extends TableExpression {
  protected static final int CHILD_COUNT = 4;

  private TableExpression table;
  private Identifier alias;
  private SyntaxTreeNodeList<Identifier> columns;
  private TableSampleExp tableSample;

  public TableFactor(ParseTreeInfo pt, TableExpression table, Identifier alias, SyntaxTreeNodeList<Identifier> columns, TableSampleExp tableSample) {
    super(pt);
    setTable(table);
    setAlias(alias);
    setColumns(columns);
    setTableSample(tableSample);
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

  /**
   * Leaves the column list and the table sample null, so toString prints only the table and the
   * alias.
   */
  public TableFactor(ParseTreeInfo pt, TableExpression table, Identifier alias) {
    this(pt, table, alias, null, null);
  }

  public TableSampleExp getTableSample() {
    return tableSample;
  }

  public void setTableSample(TableSampleExp tableSample) {
    setChild(3, tableSample);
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
      case 3:
        tableSample = replaceChild(id, tableSample, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Example: table t, alias a and columns x, y print as "t a (x, y)". A sample, when present, is
    // written between the table and the alias.
    StringBuilder buf = new StringBuilder().append(table);
    if (tableSample != null) {
      buf.append(' ').append(tableSample);
    }
    if (alias != null) {
      buf.append(' ').append(alias);
    }
    if (columns != null) {
      appendList(buf.append(" ("), columns, ", ").append(')');
    }
    return buf.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
