/*
 * Represents a READ statement node that holds a table reference, an optional list of partition
 * expressions, an optional column list and an optional row limit. Each setter passes a fixed slot
 * id to setChild: table is 0, partitions 1, columns 2 and limit 3. setChild stores the value
 * returned by replaceChild into the matching field, so each getter returns whatever the last set
 * call produced. toString prints the statement back as text, and equals and hashCode compare all
 * four parts.
 */
package com.aliyun.odps.compiler;

public class ReadStatement extends Statement {
  public ReadStatement(ParseTreeInfo pt,
                       TableRef table, SyntaxTreeNodeList<PartitionExpression> partitions,
                       SyntaxTreeNodeList<Identifier> columns, BigintLiteral limit) {
    super(pt);
    setTable(table);
    setPartitions(partitions);
    setColumns(columns);
    setLimit(limit);
  }

  private TableRef table;

  public TableRef getTable() {
    return table;
  }

  public void setTable(TableRef table) {
    setChild(0, table);
  }

  private SyntaxTreeNodeList<PartitionExpression> partitions;

  public SyntaxTreeNodeList<PartitionExpression> getPartitions() {
    return partitions;
  }

  public void setPartitions(SyntaxTreeNodeList<PartitionExpression> partitions) {
    this.setChild(1, partitions);
  }

  private SyntaxTreeNodeList<Identifier> columns;

  public SyntaxTreeNodeList<Identifier> getColumns() {
    return columns;
  }

  public void setColumns(SyntaxTreeNodeList<Identifier> columns) {
    this.setChild(2, columns);
  }

  private BigintLiteral limit;

  public BigintLiteral getLimit() {
    return limit;
  }

  public void setLimit(BigintLiteral limit) {
    this.setChild(3, limit);
  }

  /**
   * Ids other than 0 to 3 go to the superclass, so a new child needs both a new case here and a
   * setter that uses its id.
   */
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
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
        limit = replaceChild(id, limit, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public Category getCategory() {
    return super.getCategory();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("READ ").append(table);
    // An empty column or partition list is skipped just like null. For example, table t, columns a
    // and b and limit 10 print as READ t(a, b) 10; when each part prints as its own name.
    if (columns != null && columns.size() > 0) {
      sb.append("(");
      appendList(sb, columns, ", ");
      sb.append(")");
    }
    if (partitions != null && partitions.size() > 0) {
      sb.append(" PARTITION (");
      appendList(sb, partitions, ", ");
      sb.append(")");
    }
    if (limit != null) {
      sb.append(" ").append(limit);
    }
    sb.append(";");
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ReadStatement that = (ReadStatement) o;

    // table is dereferenced without a null check, so equals and hashCode assume it is non-null.
    // The other parts count null as equal to null, and unlike toString they treat an empty list
    // and null as different.
    if (!table.equals(that.table)) return false;
    if (partitions != null ? !partitions.equals(that.partitions) : that.partitions != null)
      return false;
    if (columns != null ? !columns.equals(that.columns) : that.columns != null)
      return false;
    return limit != null ? limit.equals(that.limit) : that.limit == null;
  }

  @Override
  public int hashCode() {
    int result = table.hashCode();
    result = 31 * result + (partitions != null ? partitions.hashCode() : 0);
    result = 31 * result + (columns != null ? columns.hashCode() : 0);
    result = 31 * result + (limit != null ? limit.hashCode() : 0);
    return result;
  }
}
