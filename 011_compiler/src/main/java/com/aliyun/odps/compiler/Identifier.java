package com.aliyun.odps.compiler;

/**
 * A name as written in a script: a column, table, alias, project or function name.
 */
public class Identifier extends SyntaxTreeNode {

  final String name;

  public Identifier(ParseTreeInfo pt, String name) {
    super(pt);
    this.name = name;
  }

  public Identifier(String name) {
    this(Token.EOF, name);
  }

  public String name() {
    return name;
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
    return o instanceof Identifier && name.equals(((Identifier) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
