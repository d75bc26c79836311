/*
 * Syntax-tree node for a column reference with an optional table qualifier. Both identifiers are
 * stored as children 0 and 1 through setChild, which keeps the fields and the node's children in
 * step.
 */
package com.aliyun.odps.compiler;

public class ColumnVariableFactor extends Factor {

  private Identifier tableName;
  private Identifier name;

  public ColumnVariableFactor(ParseTreeInfo pt, Identifier tableName, Identifier name) {
    super(pt);
    setTableName(tableName);
    setName(name);
  }

  public ColumnVariableFactor(Identifier tableRefName, Identifier columnName) {
    // Location comes from the qualifier when present, otherwise from the column name.
    this((tableRefName != null ? tableRefName : columnName).pt, tableRefName, columnName);
  }

  public ColumnVariableFactor(ParseTreeInfo pt, String tableName, String columnName) {
    // A null table name yields an unqualified reference; both identifiers share pt.
    this(pt, tableName == null ? null : new Identifier(pt, tableName), new Identifier(pt, columnName));
  }

  public Identifier getTableName() {
    return tableName;
  }

  public void setTableName(Identifier tableName) {
    setChild(0, tableName);
  }

  public Identifier getName() {
    return name;
  }

  public void setName(Identifier name) {
    setChild(1, name);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Ids other than 0 and 1 go to the superclass.
    switch (id) {
      case 0:
        this.tableName = replaceChild(id, this.tableName, child);
        break;
      case 1:
        this.name = replaceChild(id, this.name, child);
        break;
      default:
        super.setChild(id, child);
        break;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ColumnVariableFactor that = (ColumnVariableFactor) o;

    // Qualifiers compare null-safely, while name is assumed non-null.
    return (tableName != null ? tableName.equals(that.tableName) : that.tableName == null) && name.equals(that.name);
  }

  @Override
  public int hashCode() {
    int result = tableName != null ? tableName.hashCode() : 0;
    result = 31 * result + name.hashCode();
    return result;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    // Dispatches to the visitor's ColumnVariableFactor overload.
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    // a qualifier starting with '_' is back-quoted, or it is read with the dot and the column as
    // one charset name (_tmp_v.a)
    String table = tableName == null ? null : tableName.toString();
    // Example: no qualifier and column a print as a, while qualifier t prints t.a.
    return (table == null ? "" : (table.startsWith("_") ? "`" + table + "`" : table) + ".") + name;
  }
}
