package com.aliyun.odps.compiler;

/**
 * A script variable such as @t; a constant one may not be assigned again.
 */
public class Variable extends SyntaxTreeNode {

  final String name;
  /**
   * Not final, so the constant flag can change after construction within the package.
   */
  boolean isConstant;

  public Variable(ParseTreeInfo pt, String name, boolean isConstant) {
    super(pt);
    this.name = name;
    this.isConstant = isConstant;
  }

  /**
   * A variable named by the text at pt.
   */
  public Variable(ParseTreeInfo pt) {
    // The name is the text at pt as written, and the variable is not constant.
    this(pt, pt.text(), false);
  }

  public String getName() {
    return name;
  }

  public boolean isConstant() {
    return isConstant;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Variable && name.equals(((Variable) o).name);
  }

  @Override
  public int hashCode() {
    // Hashes by name to agree with equals.
    return name.hashCode();
  }
}
