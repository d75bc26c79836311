/*
 * Syntax-tree node for a table expression preceded by a WITH clause, with the clause in child slot
 * 0 and the expression in slot 1. It is printed as the clause, a space, and the expression.
 */
package com.aliyun.odps.compiler;

/**
 * Being a TableExpression itself, it can stand wherever a table expression is accepted.
 */
public class WithTableExpression extends TableExpression {
  protected static final int CHILD_COUNT = 2;

  private WithClause with;
  private TableExpression expression;

  public WithTableExpression(ParseTreeInfo pt, WithClause with, TableExpression expression) {
    super(pt);
    setWith(with);
    setExpression(expression);
  }

  public WithClause getWith() {
    return with;
  }

  public void setWith(WithClause with) {
    setChild(0, with);
  }

  public TableExpression getExpression() {
    return expression;
  }

  public void setExpression(TableExpression expression) {
    setChild(1, expression);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        with = replaceChild(id, with, child);
        break;
      case 1:
        expression = replaceChild(id, expression, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // String concatenation prints a missing part as "null".
    return with + " " + expression;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
