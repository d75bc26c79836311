/*
 * The variable sits in the slot just after all of FunctionCall's slots, which is why CHILD_COUNT
 * is the parent's count plus one.
 */
package com.aliyun.odps.compiler;

/**
 * A call of a function held in a variable: @f(args). Its name is the variable's.
 */
public class VariableCall extends FunctionCall {
  protected static final int CHILD_COUNT = FunctionCall.CHILD_COUNT + 1;

  private Variable variable;

  public VariableCall(ParseTreeInfo pt, Variable variable, SyntaxTreeNodeList<Expression> arguments) {
    // The call's name is built once from the variable's name and position; replacing the variable
    // later through setVariable does not rebuild it.
    super(pt, new QualifiedName(variable.pt, variable.name), arguments, false, false);
    setVariable(variable);
  }

  public Variable getVariable() {
    return variable;
  }

  public void setVariable(Variable variable) {
    setChild(FunctionCall.CHILD_COUNT, variable);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    if (id == FunctionCall.CHILD_COUNT) {
      variable = replaceChild(id, variable, child);
    } else {
      super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
