/*
 * A node for a user-defined function: its qualified name, parameter list, return variable, return
 * type and body statements. Each part is a child in a fixed slot, and every setter goes through
 * setChild. The constructor fills all five slots in order.
 */
package com.aliyun.odps.compiler;

import java.util.List;

public class FunctionDefinition extends SyntaxTreeNode {
  /**
   * Slots 0 to 4 hold the name, parameters, return variable, return type and body, in that order;
   * setChild maps each id to its field and passes any other id to SyntaxTreeNode.
   */
  protected static final int CHILD_COUNT = 5;

  private QualifiedName name;
  private SyntaxTreeNodeList<ParameterDefinition> parameters;
  private Variable returnVariable;
  private TypeDeclaration returnType;
  private CompoundStatement body;

  /**
   * Any argument may be null and is stored as given; toString is the only method here that reads
   * the body, and it expects one to be set.
   */
  public FunctionDefinition(ParseTreeInfo pt, QualifiedName name, SyntaxTreeNodeList<ParameterDefinition> parameters, Variable returnVariable, TypeDeclaration returnType, CompoundStatement body) {
    super(pt);
    setName(name);
    setParameters(parameters);
    setReturnVariable(returnVariable);
    setReturnType(returnType);
    setBody(body);
  }

  public QualifiedName getName() {
    return name;
  }

  public void setName(QualifiedName name) {
    setChild(0, name);
  }

  public SyntaxTreeNodeList<ParameterDefinition> getParameters() {
    return parameters;
  }

  public void setParameters(SyntaxTreeNodeList<ParameterDefinition> parameters) {
    setChild(1, parameters);
  }

  public Variable getReturnVariable() {
    return returnVariable;
  }

  public void setReturnVariable(Variable returnVariable) {
    setChild(2, returnVariable);
  }

  public TypeDeclaration getReturnType() {
    return returnType;
  }

  public void setReturnType(TypeDeclaration returnType) {
    setChild(3, returnType);
  }

  public CompoundStatement getBody() {
    return body;
  }

  public void setBody(CompoundStatement body) {
    setChild(4, body);
  }

  /**
   * The query or expression of a function whose body only gives it to the return variable, else
   * the body.
   */
  @Override
  public String toString() {
    // When the body is exactly one assignment, only its right-hand side is printed, whichever
    // variable it assigns. For example, a body holding just ret = SELECT a FROM t prints as SELECT
    // a FROM t. Any other body, including an empty one, prints in full.
    List<Statement> stmts = body.getStatements();
    return stmts.size() == 1 && stmts.get(0) instanceof AssignmentStatement
        ? String.valueOf(((AssignmentStatement) stmts.get(0)).getRHS()) : body.toString();
  }

  /**
   * Each slot's new node is stored through replaceChild, so replacing the body or return type
   * takes the same path the constructor uses.
   */
  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        name = replaceChild(id, name, child);
        break;
      case 1:
        parameters = replaceChild(id, parameters, child);
        break;
      case 2:
        returnVariable = replaceChild(id, returnVariable, child);
        break;
      case 3:
        returnType = replaceChild(id, returnType, child);
        break;
      case 4:
        body = replaceChild(id, body, child);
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
