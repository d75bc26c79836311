/*
 * Syntax-tree node for a value tested for membership in the rows of a subquery, with an optional
 * NOT. The value sits in child slot 0 and the subquery in slot 1, both set through setChild.
 * Unlike InExpression, the negation is given to the constructor, and no equals or hashCode is
 * overridden here.
 */
package com.aliyun.odps.compiler;

public class InSubQuery extends Factor {
  protected static final int CHILD_COUNT = 2;

  private Expression value;
  private SubQuery subQuery;
  private boolean not;

  public InSubQuery(ParseTreeInfo pt, Expression value, SubQuery subQuery, boolean not) {
    super(pt);
    setValue(value);
    setSubQuery(subQuery);
    this.not = not;
  }

  public Expression getValue() {
    return value;
  }

  public void setValue(Expression value) {
    setChild(0, value);
  }

  public SubQuery getSubQuery() {
    return subQuery;
  }

  public void setSubQuery(SubQuery subQuery) {
    setChild(1, subQuery);
  }

  public boolean isNot() {
    return not;
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        value = replaceChild(id, value, child);
        break;
      case 1:
        subQuery = replaceChild(id, subQuery, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Prints the value, then IN or NOT IN, then the subquery's own text; no parentheses are added
    // here.
    return value + (not ? " NOT IN " : " IN ") + subQuery;
  }

  public void setNot(boolean not) {
    this.not = not;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
