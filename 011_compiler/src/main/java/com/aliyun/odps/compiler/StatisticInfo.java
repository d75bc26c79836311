/*
 * Describes one statistic as a tree node: its category, an optional id, the columns it covers and
 * an optional filter expression. The columns and the filter are children in slots 0 and 1. They
 * are always stored through setChild, so replaceChild sets their parent and slot and detaches the
 * node they replace.
 */
package com.aliyun.odps.compiler;

public class StatisticInfo extends SyntaxTreeNode {
  public enum Category {
    EXPRESSION_CONDITION, TABLE_COUNT
  }


  protected static final int CHILD_COUNT = 2;

  /**
   * Null when the object is built by the constructor without an id, until setId is called.
   */
  private String id;
  private Category category;
  private SyntaxTreeNodeList<ColumnVariableFactor> columns;
  private Expression filter;

  public StatisticInfo(ParseTreeInfo pt, String id, Category category, SyntaxTreeNodeList<ColumnVariableFactor> columns, Expression filter) {
    super(pt);
    this.id = id;
    this.category = category;
    setColumns(columns);
    setFilter(filter);
  }
  public StatisticInfo(ParseTreeInfo pt, Category category, SyntaxTreeNodeList<ColumnVariableFactor> columns,
      Expression filter) {
    this(pt, null, category, columns, filter);
  }


  public String getId() {
    return id;
  }

  /**
   * Stores the number as its decimal text, so setId(42) makes getId return "42".
   */
  public void setId(long id) {
    this.id = String.valueOf(id);
  }

  public Category getCategory() {
    return category;
  }

  public SyntaxTreeNodeList<ColumnVariableFactor> getColumns() {
    return columns;
  }

  public void setColumns(SyntaxTreeNodeList<ColumnVariableFactor> columns) {
    setChild(0, columns);
  }

  public Expression getFilter() {
    return filter;
  }

  public void setFilter(Expression filter) {
    setChild(1, filter);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        columns = replaceChild(id, columns, child);
        break;
      case 1:
        filter = replaceChild(id, filter, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Leaves out each part that is null: a TABLE_COUNT info with neither columns nor filter prints
    // just "TABLE_COUNT".
    return category + (columns == null ? "" : " " + list2Str(columns, ", "))
        + (filter == null ? "" : " " + filter);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
