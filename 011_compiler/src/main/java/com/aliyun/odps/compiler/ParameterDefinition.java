/*
 * Holds one parameter of a function definition as a syntax tree node with four child slots: the
 * variable, its declared type, an optional default value and a comment. Each setter, the
 * constructor's included, stores its node through setChild and replaceChild under a fixed slot id,
 * so building the node and rewriting it later take the same path.
 */
package com.aliyun.odps.compiler;

public class ParameterDefinition extends SyntaxTreeNode {
  /**
   * Counts the slot ids 0 to 3 that setChild maps to fields below.
   */
  protected static final int CHILD_COUNT = 4;

  private Variable variable;
  private TypeDeclaration type;
  private Expression defaultValue;
  private StringLiteral comment;

  public ParameterDefinition(Variable variable, TypeDeclaration type, Expression defaultValue, StringLiteral comment) {
    // The node's source position is the variable's, so a null variable throws NullPointerException
    // here, before any child is set.
    super(variable.pt);
    setVariable(variable);
    setType(type);
    setDefaultValue(defaultValue);
    setComment(comment);
  }

  public Variable getVariable() {
    return variable;
  }

  public void setVariable(Variable variable) {
    setChild(0, variable);
  }

  public TypeDeclaration getType() {
    return type;
  }

  public void setType(TypeDeclaration type) {
    setChild(1, type);
  }

  public Expression getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Expression defaultValue) {
    setChild(2, defaultValue);
  }

  public StringLiteral getComment() {
    return comment;
  }

  public void setComment(StringLiteral comment) {
    setChild(3, comment);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Ids 0 to 3 map to variable, type, default value and comment; any other id goes to the
    // superclass, so a new child needs both a case here and a setter using that id.
    switch (id) {
      case 0:
        variable = replaceChild(id, variable, child);
        break;
      case 1:
        type = replaceChild(id, type, child);
        break;
      case 2:
        defaultValue = replaceChild(id, defaultValue, child);
        break;
      case 3:
        comment = replaceChild(id, comment, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
