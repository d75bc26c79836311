/*
 * An ADD or REMOVE statement for a statistic of a table, holding the table in child slot 0 and the
 * StatisticInfo in slot 1. Its category stays OTHER, as getCategory is not overridden.
 */
package com.aliyun.odps.compiler;

public class StatisticStatement extends Statement {
  public enum Type {
    ADD, REMOVE
  }


  /**
   * These are the slots handled by setChild: 0 is the table and 1 the info. Any other id goes to
   * the base class, which throws IllegalArgumentException.
   */
  protected static final int CHILD_COUNT = 2;

  private StatisticStatement.Type type;
  private TableNameRef table;
  private StatisticInfo info;

  public StatisticStatement(ParseTreeInfo pt, StatisticStatement.Type type, TableNameRef table, StatisticInfo info) {
    super(pt);
    this.type = type;
    setTable(table);
    setInfo(info);
  }

  public StatisticStatement.Type getType() {
    return type;
  }

  public TableNameRef getTable() {
    return table;
  }

  public void setTable(TableNameRef table) {
    setChild(0, table);
  }

  public StatisticInfo getInfo() {
    return info;
  }

  public void setInfo(StatisticInfo info) {
    setChild(1, info);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        table = replaceChild(id, table, child);
        break;
      case 1:
        info = replaceChild(id, info, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // A null table or info prints here as "null".
    return type + " STATISTIC " + table + " " + info + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
