/*
 * A type written as a function type, with a list of parameter types and a return type held as
 * child slots 0 and 1.
 */
package com.aliyun.odps.compiler;

public class FunctionTypeDeclaration extends TypeDeclaration {
  /**
   * The parameter types are slot 0 and the return type is slot 1; setChild passes any other id to
   * TypeDeclaration.
   */
  protected static final int CHILD_COUNT = 2;

  private SyntaxTreeNodeList<TypeDeclaration> parameterTypes;
  private TypeDeclaration returnType;

  /**
   * Both parts are set through their setters, in slot order, so they go through replaceChild like
   * later replacements.
   */
  public FunctionTypeDeclaration(ParseTreeInfo pt, SyntaxTreeNodeList<TypeDeclaration> parameterTypes, TypeDeclaration returnType) {
    super(pt);
    setParameterTypes(parameterTypes);
    setReturnType(returnType);
  }

  public SyntaxTreeNodeList<TypeDeclaration> getParameterTypes() {
    return parameterTypes;
  }

  public void setParameterTypes(SyntaxTreeNodeList<TypeDeclaration> parameterTypes) {
    setChild(0, parameterTypes);
  }

  public TypeDeclaration getReturnType() {
    return returnType;
  }

  public void setReturnType(TypeDeclaration returnType) {
    setChild(1, returnType);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        // Stores the new list through replaceChild, the same path the constructor takes.
        parameterTypes = replaceChild(id, parameterTypes, child);
        break;
      case 1:
        returnType = replaceChild(id, returnType, child);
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
