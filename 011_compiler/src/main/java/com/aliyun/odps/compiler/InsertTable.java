/*
 * Syntax tree node for a whole INSERT statement, holding the insert clause in child slot 0 and the
 * data source in slot 1. The setters go through setChild, so replaceChild updates the fields and
 * the node's children together.
 */
package com.aliyun.odps.compiler;

public class InsertTable extends SyntaxTreeNode {
  private InsertTableClause insert;
  private TableExpression dataSource;

  InsertTable(InsertTableClause insert, TableExpression dataSource) {
    super(insert.pt);
    assert insert != null;
    assert dataSource != null;
    setInsert(insert);
    setDataSource(dataSource);
  }

  public InsertTableClause getInsert() {
    return insert;
  }

  public void setInsert(InsertTableClause insert) {
    setChild(0, insert);
  }

  public TableExpression getDataSource() {
    return dataSource;
  }

  public void setDataSource(TableExpression dataSource) {
    setChild(1, dataSource);
  }

  /**
   * Slots 0 and 1 update the two fields, and any other index goes to the base class.
   */
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id){
      case 0:
        insert = replaceChild(id, insert, child);
        break;
      case 1:
        dataSource = replaceChild(id, dataSource, child);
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
    return insert.toString() + ' ' + dataSource.toString();
  }

  /**
   * Equality and hashing cover both children, mixed with the usual factor of 31.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    InsertTable that = (InsertTable) o;

    if (!insert.equals(that.insert)) {
      return false;
    }
    return dataSource.equals(that.dataSource);
  }

  @Override
  public int hashCode() {
    int result = insert.hashCode();
    result = 31 * result + dataSource.hashCode();
    return result;
  }
}
