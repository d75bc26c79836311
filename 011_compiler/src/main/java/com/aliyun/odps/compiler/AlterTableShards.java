/*
 * Syntax tree node for an ALTER TABLE that re-clusters a table into shards, optionally with
 * clustering keys, a sort order and a hub lifecycle in days. Setters route through setChild using
 * slot ids 1 to 4 for sorts, keys, shard count and hub lifecycle, leaving slot 0 to the parent's
 * table. toString rebuilds the statement text from those slots.
 */
package com.aliyun.odps.compiler;

public final class AlterTableShards extends AlterTableStatement {

  private static final int CHILD_START = 1;

  private SyntaxTreeNodeList<OrderByExpression> sorts;
  private SyntaxTreeNodeList<Identifier> keys;
  private BigintLiteral shards;
  private BigintLiteral hubLifecycleDays;

  public AlterTableShards(ParseTreeInfo pt, TableRef table, SyntaxTreeNodeList<Identifier> keys,
                          SyntaxTreeNodeList<OrderByExpression> sorts,
                          BigintLiteral shards, BigintLiteral hub) {
    super(pt, table);
    setKeys(keys);
    setSorts(sorts);
    setShards(shards);
    setHubLifecycleDays(hub);
  }

  public SyntaxTreeNodeList<OrderByExpression> getSorts() {
    return sorts;
  }

  public void setSorts(SyntaxTreeNodeList<OrderByExpression> sorts) {
    setChild(CHILD_START, sorts);
  }

  public SyntaxTreeNodeList<Identifier> getKeys() {
    return keys;
  }

  public void setKeys(SyntaxTreeNodeList<Identifier> keys) {
    setChild(CHILD_START + 1, keys);
  }

  public BigintLiteral getShards() {
    return shards;
  }

  public void setShards(BigintLiteral shards) {
    setChild(CHILD_START + 2, shards);
  }

  public BigintLiteral getHubLifecycleDays() {
    return hubLifecycleDays;
  }

  public void setHubLifecycleDays(BigintLiteral hubLifecycleDays) {
    setChild(CHILD_START + 3, hubLifecycleDays);
  }

  @SuppressWarnings("unchecked")
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case CHILD_START:
        sorts = replaceChild(id, sorts, child);
        break;
      case CHILD_START + 1:
        keys = replaceChild(id, keys, child);
        break;
      case CHILD_START + 2:
        shards = replaceChild(id, shards, child);
        break;
      case CHILD_START + 3:
        hubLifecycleDays = replaceChild(id, hubLifecycleDays, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * Clauses are emitted in the fixed order CLUSTERED BY, SORTED BY, INTO ... SHARDS and
   * HUBLIFECYCLE. Keys, sorts and hub lifecycle are skipped when null, but the shard clause is
   * always written.
   */
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder(super.toString());
    if (keys != null) {
      buf.append(" CLUSTERED BY (");
      appendList(buf, keys, ", ");
      buf.append(")");
    }

    if (sorts != null) {
      buf.append(" SORTED BY (");
      for (int i = 0; i < sorts.size(); i++) {
        if (i != 0) {
          buf.append(", ");
        }

        // Each sort expression is cast to ColumnVariableFactor, so a sort on anything but a plain
        // column reference throws ClassCastException here. The column name is followed by DESC or
        // ASC; for example, a descending sort on c prints c DESC.
        ColumnVariableFactor columnSelector = (ColumnVariableFactor) sorts.get(i).getExpression();
        buf.append(columnSelector.getName()).append(" ")
            .append(sorts.get(i).isDesc() ? "DESC" : "ASC");
      }

      buf.append(")");

    }

    buf.append(" INTO ").append(shards).append(" SHARDS");

    if (hubLifecycleDays != null) {
      buf.append(" HUBLIFECYCLE ").append(hubLifecycleDays);
    }

    return buf.append(";").toString();
  }


  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
