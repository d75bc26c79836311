package com.aliyun.odps.compiler;

import java.util.Collections;
import java.util.List;

/**
 * A statement that is run as it is, such as SET or a grant, as a step of the plan; it has no
 * operands and no columns.
 */
public class OperationalOp extends DataOp {

  final Statement ast;

  /**
   * Takes the statement's position.
   */
  public OperationalOp(Statement ast) {
    super(ast.pt);
    this.ast = ast;
  }

  @Override
  public List<ColumnInfo> columns() {
    // No columns and no operands, so this is always a leaf of the plan.
    return Collections.emptyList();
  }

  @Override
  public List<DataOp> operands() {
    return Collections.emptyList();
  }

  @Override
  public <R, P> R accept(DataOpVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  <R, P> R accept(TreeVisitor<R, P> v, P p) {
    return v.visit(this, p);
  }

  @Override
  public StringBuilder toString(StringBuilder buf) {
    return buf.append(ast);
  }
}
