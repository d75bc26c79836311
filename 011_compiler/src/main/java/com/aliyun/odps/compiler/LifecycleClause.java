/*
 * A syntax tree node for a LIFECYCLE clause that holds one day-count literal in child slot 0. Both
 * the constructor and the setter go through setChild, so the field is only assigned by
 * replaceChild. toString prints it back as LIFECYCLE followed by the literal.
 */
package com.aliyun.odps.compiler;

public class LifecycleClause extends SyntaxTreeNode {
  /**
   * Matches the single slot that setChild handles.
   */
  protected static final int CHILD_COUNT = 1;

  private BigintLiteral lifecycleDays;

  public LifecycleClause(ParseTreeInfo pt, BigintLiteral lifecycleDays) {
    super(pt);
    setLifecycleDays(lifecycleDays);
  }

  public BigintLiteral getLifecycleDays() {
    return lifecycleDays;
  }

  public void setLifecycleDays(BigintLiteral lifecycleDays) {
    setChild(0, lifecycleDays);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        lifecycleDays = replaceChild(id, lifecycleDays, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    return "LIFECYCLE " + lifecycleDays;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
