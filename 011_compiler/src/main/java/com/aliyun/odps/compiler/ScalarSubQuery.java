/*
 * An expression node that wraps a subquery used as a single value. The subquery is its only child,
 * kept in slot 0, and equality, hashing and text output all delegate to it.
 */
package com.aliyun.odps.compiler;

/**
 <pre>{@code scalarSubQuery
 : subQuery
 }</pre>
 */
public final class ScalarSubQuery extends Expression {
  ScalarSubQuery(ParseTreeInfo pt, SubQuery subQuery) {
    super(pt);
    // subQuery must be non-null, because equals, hashCode and toString dereference it without a
    // check.
    assert subQuery != null;
    setSubQuery(subQuery);
  }

  private SubQuery subQuery;

  public SubQuery getSubQuery() { return subQuery; }

  public void setSubQuery(SubQuery subQuery) {
    setChild(0, subQuery);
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
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ScalarSubQuery that = (ScalarSubQuery) o;

    return subQuery.equals(that.subQuery);

  }

  @Override
  public int hashCode() {
    return subQuery.hashCode();
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  /**
   * Appends into the caller's buffer, so an enclosing expression can build its text in one
   * builder.
   */
  public StringBuilder toString(StringBuilder buf) {
    return subQuery.toString(buf);
  }

}
