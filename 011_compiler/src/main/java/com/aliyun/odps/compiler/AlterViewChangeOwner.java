/*
 * Syntax tree node for ALTER VIEW ... CHANGEOWNER TO, keeping the new owner literal in child slot
 * 1; toString appends it after the view prefix and prints null if no owner is set.
 */
package com.aliyun.odps.compiler;

public class AlterViewChangeOwner extends AlterViewStatement {
  private StringLiteral owner;

  public AlterViewChangeOwner(ParseTreeInfo pt, QualifiedName name, StringLiteral owner) {
    super(pt, name);
    setOwner(owner);
  }

  public StringLiteral getOwner() {
    return owner;
  }

  public void setOwner(StringLiteral owner) {
    setChild(1, owner);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 1:
        owner = replaceChild(id, owner, child);
        return;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    return super.toString() + " CHANGEOWNER TO " + owner + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

}
