/*
 * Holds the DEFAULT value expression of a column as its single child, prints as DEFAULT followed
 * by that expression, and gives the text that metadata keeps for the value.
 */
package com.aliyun.odps.compiler;

public class DefaultValueSpec extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 1;

  private Expression value;

  public DefaultValueSpec(ParseTreeInfo pt, Expression value) {
    super(pt);
    setValue(value);
  }

  public Expression getValue() {
    return value;
  }

  public void setValue(Expression value) {
    setChild(0, value);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        value = replaceChild(id, value, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  /**
   * The default value's text as metadata keeps it, or null when there is none.
   */
  public static String getDefaultValueString(DefaultValueSpec spec) {
    if (spec == null || spec.value == null) {
      return null;
    }
    // A literal other than Null yields String.valueOf of its value(); a Null literal and every
    // other expression yield their toString text.
    return spec.value instanceof Literal && !(spec.value instanceof Null)
        ? String.valueOf(((Literal) spec.value).value()) : spec.value.toString();
  }

  @Override
  public String toString() {
    return "DEFAULT " + value;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
