package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.operator.OperatorType;

/**
 * The operator of a unary or binary expression, kept as a node for its position.
 */
public class Operator extends SyntaxTreeNode {

  final OperatorType type;

  public Operator(ParseTreeInfo pt, OperatorType type) {
    super(pt);
    this.type = type;
  }

  public OperatorType type() {
    return type;
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public String toString() {
    return type.getText();
  }

  /**
   * Equal by operator type alone, so the same operator at two positions compares equal; hashCode
   * follows the same rule.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof Operator && type == ((Operator) o).type;
  }

  @Override
  public int hashCode() {
    return type.hashCode();
  }
}
