/*
 * Statement node for an INSERT into a table, optionally preceded by a WITH clause, and reported as
 * DML. The WITH clause and the insert occupy child slots 0 and 1 and are both set through
 * setChild.
 */
package com.aliyun.odps.compiler;

public class InsertTableStatement extends Statement {
  protected static final int CHILD_COUNT = 2;

  private WithClause with;
  private InsertTable insert;

  public InsertTableStatement(ParseTreeInfo pt, WithClause with, InsertTable insert) {
    super(pt);
    setWith(with);
    setInsert(insert);
  }

  public InsertTableStatement(InsertTable insert) {
    // Takes its position from the insert and leaves the WITH clause null.
    this(insert.pt, null, insert);
  }

  public WithClause getWith() {
    return with;
  }

  public void setWith(WithClause with) {
    setChild(0, with);
  }

  public InsertTable getInsert() {
    return insert;
  }

  public void setInsert(InsertTable insert) {
    setChild(1, insert);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        with = replaceChild(id, with, child);
        break;
      case 1:
        insert = replaceChild(id, insert, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // A missing WITH clause prints nothing; a present one is followed by a newline, then the
    // insert and a closing semicolon.
    return (with == null ? "" : with + "\n") + insert + ";";
  }

  @Override
  public Category getCategory() {
    return Category.DML;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
