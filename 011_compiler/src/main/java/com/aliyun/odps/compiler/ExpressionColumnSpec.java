/*
 * A select-list column node holding an expression as child 0 and an optional alias as child 1. The
 * setters route through setChild, so replaceChild maintains the tree links for both fields.
 * toString prints the expression and decides whether " AS alias" is added. equals and hashCode
 * compare both children.
 */
package com.aliyun.odps.compiler;

/**
 * ExpressionColumnSpec, (Expression as Identifier)? , a node of a column in the SelectColumnSpec.
 */
public class ExpressionColumnSpec extends ColumnSpec {
  private Expression expression;
  private Identifier alias;

  public ExpressionColumnSpec(Expression exp, Identifier alias) {
    // exp.pt is read before the assert in the delegated constructor, so a null exp fails here with
    // NullPointerException.
    this(exp.pt, exp, alias);
  }

  ExpressionColumnSpec(ParseTreeInfo pt, Expression exp, Identifier alias) {
    super(pt);
    assert exp != null;

    setExpression(exp);
    setAlias(alias);
  }

  ExpressionColumnSpec(Expression exp) {
    this(exp, null);
  }

  public Expression getExpression() {
    return expression;
  }

  public void setExpression(Expression expression) {
    setChild(0, expression);
  }

  public Identifier getAlias() {
    return alias;
  }

  public void setAlias(Identifier alias) {
    setChild(1, alias);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        this.expression = replaceChild(id, this.expression, child);
        break;
      case 1:
        this.alias = replaceChild(id, this.alias, child);
        break;
      default:
        super.setChild(id, child);
        break;
    }
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder(expression.toString());
    if (alias != null) {
      String aliasName = alias.name();
      // An alias carrying Token.EOF has no source token, so it is printed only when it differs
      // case-insensitively from the column name. For example, column c with alias C prints "c",
      // and with alias d prints "c AS d".
      if (alias.pt == Token.EOF
          && expression instanceof ColumnVariableFactor) {
        ColumnVariableFactor columnVar = (ColumnVariableFactor) expression;
        String columnName = columnVar.getName().name();
        if (!aliasName.equalsIgnoreCase(columnName)) {
          buf.append(" AS ");
          alias.toString(buf);
        }
      } else {
        buf.append(" AS ");
        alias.toString(buf);
      }
    }
    return buf.toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ExpressionColumnSpec that = (ExpressionColumnSpec) o;

    if (!expression.equals(that.expression)) return false;
    // A null alias equals only a null alias, which matches hashCode's use of 0 for it.
    return alias != null ? alias.equals(that.alias) : that.alias == null;

  }

  @Override
  public int hashCode() {
    int result = expression.hashCode();
    result = 31 * result + (alias != null ? alias.hashCode() : 0);
    return result;
  }
}
