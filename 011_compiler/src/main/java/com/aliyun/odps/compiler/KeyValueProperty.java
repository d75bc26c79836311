/*
 * Syntax-tree node for a key and value pair of string literals, held in child slots 0 and 1 and
 * set through setChild.
 */
package com.aliyun.odps.compiler;

public class KeyValueProperty extends SyntaxTreeNode {
  protected static final int CHILD_COUNT = 2;

  private StringLiteral key;
  private StringLiteral value;

  public KeyValueProperty(ParseTreeInfo pt, StringLiteral key, StringLiteral value) {
    super(pt);
    setKey(key);
    setValue(value);
  }

  public StringLiteral getKey() {
    return key;
  }

  public void setKey(StringLiteral key) {
    setChild(0, key);
  }

  public StringLiteral getValue() {
    return value;
  }

  public void setValue(StringLiteral value) {
    setChild(1, value);
  }

  @Override
  void setChild(int id, SyntaxTreeNode child) {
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

  /**
   * The key and value are printed by their literals' own toString, joined by an equals sign; a
   * null value prints the key alone.
   */
  @Override
  public String toString() {
    // a privilege property key is kept without its value
    return value == null ? key.toString() : key + "=" + value;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }
}
