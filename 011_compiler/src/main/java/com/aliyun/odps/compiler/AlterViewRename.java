/*
 * Syntax tree node for ALTER VIEW ... RENAME TO, where the source view name sits in the parent's
 * slot 0 and the new identifier in slot 1.
 */
package com.aliyun.odps.compiler;

public final class AlterViewRename extends AlterViewStatement {

  private Identifier toName;

  public AlterViewRename(ParseTreeInfo pt, QualifiedName from, Identifier to) {
    super(pt, from);
    setToName(to);
  }

  public Identifier getToName() {
    return toName;
  }

  public void setToName(Identifier toName) {
    setChild(1, toName);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 1:
        toName = replaceChild(id, toName, child);
        return;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    return super.toString() + " RENAME TO " + toName + ";";
  }

  /**
   * Only the new name takes part in equality and hashCode, so renames of different views to the
   * same name are equal; toName must be non-null here.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    AlterViewRename that = (AlterViewRename) o;

    return toName.equals(that.toName);
  }

  @Override
  public int hashCode() {
    return toName.hashCode();
  }

}
