/*
 * Syntax-tree node for a multi-insert DML statement: an optional WITH clause, one FROM source and
 * at least one INSERT branch, with both requirements checked only by asserts. Setters route
 * through setChild with fixed slot ids 0, 1 and 2, so every assignment goes through replaceChild.
 * toString prints each part on its own line and ends with ';'. equals and hashCode compare all
 * three parts.
 */
package com.aliyun.odps.compiler;

public final class MultiInsertStatement extends Statement {
  private WithClause with;
  private From from;
  private SyntaxTreeNodeList<InsertTable> branches;

  MultiInsertStatement(ParseTreeInfo pt, WithClause with, From from,
          SyntaxTreeNodeList<InsertTable> branches) {
    super(pt);
    assert from != null;
    assert branches != null && !branches.isEmpty();
    setWith(with);
    setFrom(from);
    setBranches(branches);
  }

  public WithClause getWith() {
    return with;
  }
  public void setWith(WithClause with) {
    setChild(0, with);
  }
  public From getFrom() {
    return from;
  }
  public void setFrom(From from) {
    setChild(1, from);
  }
  public SyntaxTreeNodeList<InsertTable> getBranches() {
    return branches;
  }
  public void setBranches(SyntaxTreeNodeList<InsertTable> branches) {
    setChild(2, branches);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
    case 0: this.with = replaceChild(id, this.with, child); break;
    case 1: this.from = replaceChild(id, this.from, child); break;
    case 2: this.branches = replaceChild(id, this.branches, child); break;
    default : super.setChild(id, child); break;
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public Category getCategory() {
    return Statement.Category.DML;
  }

  @Override
  public String toString() {
    return toString(new StringBuilder()).toString();
  }

  /**
   * Appends to the given buffer and returns it. The WITH line is printed only when present, and
   * each branch is printed on its own line.
   */
  StringBuilder toString(StringBuilder buf) {
    // todo: 没有考虑注释的输出
    if (with != null) {
      with.toString(buf).append('\n');
    }
    buf.append(from.toString()).append('\n');
    for (InsertTable branch: branches) {
      buf.append(branch.toString()).append('\n');
    }
    return buf.append(';');
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MultiInsertStatement that = (MultiInsertStatement) o;

    if (with != null ? !with.equals(that.with) : that.with != null) return false;
    if (!from.equals(that.from)) return false;
    return branches.equals(that.branches);

  }

  @Override
  public int hashCode() {
    // Combines the same three parts that equals compares, with an absent WITH counted as 0.
    int result = with != null ? with.hashCode() : 0;
    result = 31 * result + from.hashCode();
    result = 31 * result + branches.hashCode();
    return result;
  }
}
