/*
 * Syntax-tree node for one named entry of a WITH clause. It wraps a function definition in child
 * slot 0 and prints it as the name, AS, and the definition in parentheses.
 */
package com.aliyun.odps.compiler;

public class WithAsClause extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 1;

  private FunctionDefinition functionDefinition;

  public WithAsClause(ParseTreeInfo pt, FunctionDefinition functionDefinition) {
    super(pt);
    setFunctionDefinition(functionDefinition);
  }

  public FunctionDefinition getFunctionDefinition() {
    return functionDefinition;
  }

  public void setFunctionDefinition(FunctionDefinition functionDefinition) {
    setChild(0, functionDefinition);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        functionDefinition = replaceChild(id, functionDefinition, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // The name is read from the definition, not stored here, so a null definition cannot be
    // printed.
    return functionDefinition.getName() + " AS (" + functionDefinition + ")";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
