/*
 * Syntax-tree node for CAST(expression AS type), with the expression in child slot 0 and the
 * target type declaration in slot 1. Both setters go through setChild. Equality and hashing
 * compare the expression and the printed form of the type.
 */
package com.aliyun.odps.compiler;

public class CastFunction extends Factor {
  /**
   * Two child slots: 0 for the expression and 1 for the type declaration.
   */
  protected static final int CHILD_COUNT = 2;

  private Expression expression;
  private TypeDeclaration typeDeclaration;

  public CastFunction(ParseTreeInfo pt, Expression expression, TypeDeclaration typeDeclaration) {
    super(pt);
    setExpression(expression);
    setTypeDeclaration(typeDeclaration);
  }

  public Expression getExpression() {
    return expression;
  }

  public void setExpression(Expression expression) {
    setChild(0, expression);
  }

  public TypeDeclaration getTypeDeclaration() {
    return typeDeclaration;
  }

  public void setTypeDeclaration(TypeDeclaration typeDeclaration) {
    setChild(1, typeDeclaration);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        expression = replaceChild(id, expression, child);
        break;
      case 1:
        typeDeclaration = replaceChild(id, typeDeclaration, child);
        break;
      default:
        // Indexes other than 0 and 1 go to the superclass.
        super.setChild(id, child);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CastFunction that = (CastFunction) o;

    // a type declaration has no equals of its own: the same type prints the same name
    return expression.equals(that.expression) && typeDeclaration.toString().equals(that.typeDeclaration.toString());
  }

  @Override
  public int hashCode() {
    // Hashes the type's printed text, not the node itself, so that two casts equal under equals
    // also get the same hash.
    return 31 * expression.hashCode() + typeDeclaration.toString().hashCode();
  }

  @Override
  public String toString() {
    // For example, column a cast to BIGINT prints as CAST(a AS BIGINT).
    return "CAST(" + expression + " AS " + typeDeclaration + ")";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
