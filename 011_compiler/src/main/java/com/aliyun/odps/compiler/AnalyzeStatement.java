/*
 * Syntax tree node for ANALYZE TABLE ... COMPUTE STATISTICS, optionally FOR COLUMNS with a column
 * list. The table partition sits in child slot 0 and the column names in slot 1, both set through
 * setChild, while the forColumns flag is a plain field outside the child slots. toString and the
 * builder overload produce the statement text, and equals and hashCode combine all three values.
 */
package com.aliyun.odps.compiler;

public final class AnalyzeStatement extends Statement {
  private TablePartition tablePartition;
  private SyntaxTreeNodeList<Identifier> columnNames;
  private boolean forColumns;

  public AnalyzeStatement(ParseTreeInfo pt, TablePartition tablePartition,
                          boolean forColumns, SyntaxTreeNodeList<Identifier> columnNames) {
    super(pt);
    // With assertions enabled, the partition must be present, and a column list, if given, must be
    // non-empty and come with forColumns true; a null list is allowed either way.
    assert tablePartition != null;
    assert columnNames == null || !columnNames.isEmpty() && forColumns;
    setTablePartition(tablePartition);
    setColumnNames(columnNames);
    this.forColumns = forColumns;
  }

  public TablePartition getTablePartition() {
    return tablePartition;
  }

  public void setTablePartition(TablePartition tablePartition) {
    setChild(0, tablePartition);
  }

  public SyntaxTreeNodeList<Identifier> getColumnNames() {
    return columnNames;
  }

  public void setColumnNames(SyntaxTreeNodeList<Identifier> columnNames) {
    setChild(1, columnNames);
  }

  public boolean isForColumns() {
    return forColumns;
  }

  public void setForColumns(boolean forColumns) {
    this.forColumns = forColumns;
  }

  @SuppressWarnings("unchecked")
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        tablePartition = replaceChild(id, tablePartition, child);
        break;
      case 1:
        columnNames = replaceChild(id, columnNames, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public Category getCategory() {
    return Category.OTHER;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  public StringBuilder toString(StringBuilder buf) {
    buf.append("ANALYZE TABLE ");
    tablePartition.toString(buf).append(" COMPUTE STATISTICS");

    // When forColumns is true but no names are given, only FOR COLUMNS is written, giving ...
    // COMPUTE STATISTICS FOR COLUMNS ;.
    if (forColumns) {
      buf.append(" FOR COLUMNS ");
      if (columnNames != null) {
        appendList(buf, columnNames, ", ");
      }
    }

    buf.append(';');

    return buf;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    AnalyzeStatement that = (AnalyzeStatement) o;

    if (forColumns != that.forColumns) {
      return false;
    }
    if (!tablePartition.equals(that.tablePartition)) {
      return false;
    }
    return columnNames != null ? columnNames.equals(that.columnNames) : that.columnNames == null;
  }

  /**
   * Uses the usual 31 multiplier over the partition, the column list (0 when null) and the flag as
   * 1 or 0, matching the fields that equals compares.
   */
  @Override
  public int hashCode() {
    int result = tablePartition.hashCode();
    result = 31 * result + (columnNames != null ? columnNames.hashCode() : 0);
    result = 31 * result + (forColumns ? 1 : 0);
    return result;
  }
}
