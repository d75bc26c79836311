/*
 * Syntax-tree node for a value tested against a parenthesized list of expressions, with an
 * optional NOT. The value and the list sit in child slots 0 and 1, and the constructor and both
 * setters route through setChild so each goes through replaceChild with its slot index. The
 * negation is a plain flag that is false until setNot is called. Equality, hashing and printing
 * all take value, list and flag into account.
 */
package com.aliyun.odps.compiler;

public class InExpression extends Factor {
  protected static final int CHILD_COUNT = 2;

  private Expression value;
  private SyntaxTreeNodeList<Expression> valueList;
  private boolean not;

  public InExpression(Expression value, SyntaxTreeNodeList<Expression> valueList) {
    // The position is taken from the tested value, so value must not be null here.
    super(value.pt);
    setValue(value);
    setValueList(valueList);
  }

  public Expression getValue() {
    return value;
  }

  public void setValue(Expression value) {
    setChild(0, value);
  }

  public SyntaxTreeNodeList<Expression> getValueList() {
    return valueList;
  }

  public void setValueList(SyntaxTreeNodeList<Expression> valueList) {
    setChild(1, valueList);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        value = replaceChild(id, value, child);
        break;
      case 1:
        valueList = replaceChild(id, valueList, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  public boolean isNot() {
    return not;
  }

  public void setNot(boolean not) {
    this.not = not;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    InExpression that = (InExpression) o;

    // Both children are dereferenced, so this assumes neither is null.
    return not == that.not && value.equals(that.value) && valueList.equals(that.valueList);
  }

  @Override
  public int hashCode() {
    int result = value.hashCode();
    result = 31 * result + valueList.hashCode();
    result = 31 * result + (not ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    // For value x, a list of 1 and 2, and the flag set, this prints x NOT IN (1, 2).
    return appendList(new StringBuilder().append(value).append(not ? " NOT IN (" : " IN ("), valueList, ", ")
        .append(')').toString();
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
