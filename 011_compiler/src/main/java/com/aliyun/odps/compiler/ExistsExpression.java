/*
 * An EXISTS or NOT EXISTS test over a subquery held as child 0; unlike the subquery, the negation
 * flag can be flipped after construction through setNot.
 */
package com.aliyun.odps.compiler;

public class ExistsExpression extends Factor {
  protected static final int CHILD_COUNT = 1;

  private SubQuery subQuery;
  private boolean not;

  public ExistsExpression(ParseTreeInfo pt, SubQuery subQuery, boolean not) {
    super(pt);
    setSubQuery(subQuery);
    this.not = not;
  }

  public SubQuery getSubQuery() {
    return subQuery;
  }

  public void setSubQuery(SubQuery subQuery) {
    setChild(0, subQuery);
  }

  public boolean isNot() {
    return not;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        subQuery = replaceChild(id, subQuery, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // The flag only picks the keyword, so the text is NOT EXISTS or EXISTS followed by the
    // subquery's own text.
    return (not ? "NOT EXISTS " : "EXISTS ") + subQuery;
  }

  public void setNot(boolean not) {
    this.not = not;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
