/*
 * A statement that assigns an expression value to one project-level key, with the key and the
 * value held as child slots 0 and 1 and replaced through setChild.
 */
package com.aliyun.odps.compiler;

public class SetProjectStatement extends Statement {
  protected static final int CHILD_COUNT = 2;

  private Identifier key;
  private Expression value;

  public SetProjectStatement(ParseTreeInfo pt, Identifier key, Expression value) {
    super(pt);
    setKey(key);
    setValue(value);
  }

  public Identifier getKey() {
    return key;
  }

  public void setKey(Identifier key) {
    setChild(0, key);
  }

  public Expression getValue() {
    return value;
  }

  public void setValue(Expression value) {
    setChild(1, value);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
    // Id 0 is the key and id 1 the value; other ids go to the superclass.
    switch (id) {
      case 0:
        key = replaceChild(id, key, child);
        break;
      case 1:
        value = replaceChild(id, value, child);
        break;
      default:
        super.setChild(id, child);
    }
  }

  @Override
  public String toString() {
    // Prints with no spaces around = and with a trailing semicolon: key k and value v give
    // SETPROJECT k=v;.
    return "SETPROJECT " + key + "=" + value + ";";
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
