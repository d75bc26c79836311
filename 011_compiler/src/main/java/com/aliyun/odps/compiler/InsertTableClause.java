/*
 * Syntax tree node for the INSERT ... TABLE clause. The target table, partition specs, column list
 * and statistics sit in child slots 0 to 3, while the OVERWRITE and IF NOT EXISTS flags are plain
 * fields. toString renders the clause back to text, and equals and hashCode compare every child
 * and flag.
 */
package com.aliyun.odps.compiler;

public final class InsertTableClause extends SyntaxTreeNode {

  private TableNameRef table;
  private SyntaxTreeNodeList<PartitionExpression> partitions;
  private SyntaxTreeNodeList<Identifier> columns;
  private SyntaxTreeNodeList<StatisticInfo> stats;
  private boolean overwrite;
  private boolean ifNotExists;

  /**
   * Builds a clause with no statistics list.
   */
  InsertTableClause(
      ParseTreeInfo pt,
      boolean overwrite,
      boolean ifNotExists,
      TableNameRef tableName,
      SyntaxTreeNodeList<PartitionExpression> partitions,
      SyntaxTreeNodeList<Identifier> columns) {
    this(pt, overwrite, ifNotExists, tableName, partitions, columns, null);
  }

  InsertTableClause(
      ParseTreeInfo pt,
      boolean overwrite,
      boolean ifNotExists,
      TableNameRef table,
      SyntaxTreeNodeList<PartitionExpression> partitions,
      SyntaxTreeNodeList<Identifier> columns,
      SyntaxTreeNodeList<StatisticInfo> stats) {
    // Each child is attached through its setter and setChild. The rendering and comparison code
    // treat partitions, columns and stats as nullable, but the table is dereferenced
    // unconditionally.
    super(pt);
    this.overwrite = overwrite;
    this.ifNotExists = ifNotExists;
    setTable(table);
    setPartitions(partitions);
    setColumns(columns);
    setStats(stats);
  }

  public TableNameRef getTable() {
    return table;
  }

  public void setTable(TableNameRef table) {
    setChild(0, table);
  }

  public SyntaxTreeNodeList<PartitionExpression> getPartitions() {
    return partitions;
  }

  public void setPartitions(SyntaxTreeNodeList<PartitionExpression> partitions) {
    setChild(1, partitions);
  }

  public SyntaxTreeNodeList<Identifier> getColumns() {
    return columns;
  }

  public void setColumns(SyntaxTreeNodeList<Identifier> columns) {
    setChild(2, columns);
  }

  public SyntaxTreeNodeList<StatisticInfo> getStats() {
    return stats;
  }

  public void setStats(SyntaxTreeNodeList<StatisticInfo> stats) {
    setChild(3, stats);
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  /**
   * The flags are not tree children, so they are assigned directly rather than through setChild.
   */
  public void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }

  public boolean isIfNotExists() {
    return ifNotExists;
  }

  public void setIfNotExists(boolean ifNotExists) {
    this.ifNotExists = ifNotExists;
  }

  /**
   * Each index maps to one child field, and any other index goes to the base class.
   */
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id){
      case 0:
        table = replaceChild(id, table, child);
        break;
      case 1:
        partitions = replaceChild(id, partitions, child);
        break;
      case 2:
        columns = replaceChild(id, columns, child);
        break;
      case 3:
        stats = replaceChild(id, stats, child);
        break;
      default:
        super.setChild(id, child);
    }
  }


  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p)
  {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  /**
   * Appends INSERT, then OVERWRITE or INTO, then TABLE and the table, then any partitions in
   * PARTITION ( ), then IF NOT EXISTS, then any columns in parentheses, and returns buf.
   * Statistics are not written. Example: a plain clause with columns listed renders as INSERT INTO
   * TABLE, the table, and the columns in parentheses.
   */
  public StringBuilder toString(StringBuilder buf) {
    buf.append("INSERT ");
    if (overwrite) {
      buf.append("OVERWRITE ");
    } else {
      buf.append("INTO ");
    }
    buf.append("TABLE ");
    table.toString(buf);
    // An empty partition or column list is left out, the same as a null one.
    if (partitions != null && !partitions.isEmpty()) {
      buf.append(" PARTITION (");
      appendList(buf, partitions, ", ");
      buf.append(')');
    }
    if (ifNotExists) {
      buf.append(" IF NOT EXISTS");
    }
    if (columns != null && !columns.isEmpty()) {
      buf.append(" (");
      appendList(buf, columns, ", ");
      buf.append(')');
    }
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

    InsertTableClause that = (InsertTableClause) o;

    if (overwrite != that.overwrite) {
      return false;
    }
    if (ifNotExists != that.ifNotExists) {
      return false;
    }
    if (!table.equals(that.table)) {
      return false;
    }
    // Null-tolerant comparison: two null lists match, while one null and one non-null do not.
    if (partitions != null ? !partitions.equals(that.partitions) : that.partitions != null) {
      return false;
    }
    if (columns != null ? !columns.equals(that.columns) : that.columns != null) {
      return false;
    }
    return stats != null ? stats.equals(that.stats) : that.stats == null;
  }

  @Override
  public int hashCode() {
    // Starts from the table's hash, so the table must be set. Each nullable list counts as 0 when
    // null, and each flag as 1 or 0.
    int result = table.hashCode();
    result = 31 * result + (partitions != null ? partitions.hashCode() : 0);
    result = 31 * result + (columns != null ? columns.hashCode() : 0);
    result = 31 * result + (stats != null ? stats.hashCode() : 0);
    result = 31 * result + (overwrite ? 1 : 0);
    result = 31 * result + (ifNotExists ? 1 : 0);
    return result;
  }
}
