/*
 * Syntax tree node for ALTER TABLE ... RENAME TO, keeping the new name in child slot 1 next to the
 * parent's table in slot 0. toString appends RENAME TO and the target name to the parent's prefix.
 */
package com.aliyun.odps.compiler;

public class AlterTableRename extends AlterTableStatement {
  private Identifier toName;

  public AlterTableRename(ParseTreeInfo pt, TableRef fromName, Identifier toName) {
    super(pt, fromName);
    this.toName = toName;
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
        this.toName = replaceChild(id, this.toName, child);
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
    return String.format("%s RENAME TO %s;", super.toString(), toName);
  }

  /**
   * Equality and hashCode look only at the target name, so two renames with the same new name
   * compare equal whatever their source tables; toName must be non-null here.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    AlterTableRename that = (AlterTableRename) o;

    return toName.equals(that.toName);
  }

  @Override
  public int hashCode() {
    return toName.hashCode();
  }

}
