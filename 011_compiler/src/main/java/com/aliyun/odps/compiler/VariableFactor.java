/*
 * A factor that reads a script variable, held in child slot 0 and written through setChild; it
 * prints as the variable's own text, such as @t.
 */
package com.aliyun.odps.compiler;

public class VariableFactor extends Factor {
  protected static final int CHILD_COUNT = 1;

  private Variable variable;

  public VariableFactor(ParseTreeInfo pt, Variable variable) {
    super(pt);
    setVariable(variable);
  }

  public Variable getVariable() {
    return variable;
  }

  public void setVariable(Variable variable) {
    setChild(0, variable);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        variable = replaceChild(id, variable, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    return variable.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
