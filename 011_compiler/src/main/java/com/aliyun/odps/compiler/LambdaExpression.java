/*
 * Expression node wrapping a function definition as its only child, in slot 0, set through
 * setChild. No toString, equals or hashCode is defined here, so those come from the superclass.
 */
package com.aliyun.odps.compiler;

public class LambdaExpression extends Expression {
  protected static final int CHILD_COUNT = 1;

  private FunctionDefinition def;

  public LambdaExpression(ParseTreeInfo pt, FunctionDefinition def) {
    super(pt);
    setDef(def);
  }

  public FunctionDefinition getDef() {
    return def;
  }

  public void setDef(FunctionDefinition def) {
    setChild(0, def);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    switch (id) {
      case 0:
        def = replaceChild(id, def, child);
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
