/*
 * A VALUES table with its rows of expressions in child slot 0, an optional alias in slot 1 and
 * optional column names in slot 2, each written through setChild. toString prints the rows and,
 * only when an alias is present, wraps them for use as a table source.
 */
package com.aliyun.odps.compiler;

public class ValuesTable extends TableExpression {
  protected static final int CHILD_COUNT = 3;

  /**
   * One inner list per row, each holding that row's expressions.
   */
  private SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> values;
  private Identifier tableName;
  private SyntaxTreeNodeList<Identifier> columnNames;

  public ValuesTable(ParseTreeInfo pt, SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> values, Identifier tableName, SyntaxTreeNodeList<Identifier> columnNames) {
    super(pt);
    setValues(values);
    setTableName(tableName);
    setColumnNames(columnNames);
  }
  /**
   * A bare VALUES list with neither an alias nor column names.
   */
  public ValuesTable(ParseTreeInfo pt, SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> values) {
    this(pt, values, null, null);
  }


  public SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> getValues() {
    return values;
  }

  public void setValues(SyntaxTreeNodeList<SyntaxTreeNodeList<Expression>> values) {
    setChild(0, values);
  }

  public Identifier getTableName() {
    return tableName;
  }

  public void setTableName(Identifier tableName) {
    setChild(1, tableName);
  }

  public SyntaxTreeNodeList<Identifier> getColumnNames() {
    return columnNames;
  }

  public void setColumnNames(SyntaxTreeNodeList<Identifier> columnNames) {
    setChild(2, columnNames);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        values = replaceChild(id, values, child);
        break;
      case 1:
        tableName = replaceChild(id, tableName, child);
        break;
      case 2:
        columnNames = replaceChild(id, columnNames, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * A VALUES clause; as a table source it is in parentheses and followed by its alias.
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder("VALUES ");
    // Example: rows [1, 2] and [3, 4] print as VALUES (1, 2), (3, 4); every row after the first is
    // preceded by a comma.
    for (int i = 0; i < values.size(); i++) {
      appendList(buf.append(i > 0 ? ", (" : "("), values.get(i), ", ").append(')');
    }
    if (tableName == null) {
      return buf.toString();
    }
    // Example: with alias t and column names a, b the result is (VALUES (1, 2), (3, 4)) t (a, b);
    // column names are never printed without an alias.
    buf.insert(0, '(').append(") ").append(tableName);
    return columnNames == null ? buf.toString()
        : appendList(buf.append(" ("), columnNames, ", ").append(')').toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
