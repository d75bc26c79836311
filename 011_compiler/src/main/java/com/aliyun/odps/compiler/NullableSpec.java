/*
 * Syntax node for a NULL or NOT NULL marker; isNot true means NOT NULL, and that one flag drives
 * toString, equals and hashCode.
 */
package com.aliyun.odps.compiler;

public class NullableSpec extends SyntaxTreeNode {

  private boolean isNot;

  NullableSpec(ParseTreeInfo pt, boolean isNot) {
    super(pt);
    this.isNot = isNot;
  }

  public boolean isNot() {
    return isNot;
  }

  @Override
  public String toString() {
    return isNot ? "NOT NULL" : "NULL";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    NullableSpec that = (NullableSpec) o;

    return isNot == that.isNot;
  }

  @Override
  public int hashCode() {
    // Equal specs share the flag, so mapping it to 1 or 0 keeps hashCode consistent with equals.
    return isNot ? 1 : 0;
  }
}
