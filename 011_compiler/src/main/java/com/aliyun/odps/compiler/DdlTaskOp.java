/*
 * Places a DDL statement into the data-op tree together with an optional op that feeds it. columns
 * and operands return null, so callers must not iterate them. toString prints the statement, then
 * "<-" and the op when one is present.
 */
package com.aliyun.odps.compiler;

import java.util.List;

/**
 * 将DDL Task加入Algebra树.
 */
public class DdlTaskOp extends DataOp {

  /** DDL任务的抽象语法树. */
  Statement ast;

  /**
   * May be null, in which case toString prints the statement alone.
   */
  DataOp op;

  DdlTaskOp(Statement statement, DataOp op) {
    super(statement.pt);
    this.ast = statement;
    this.op = op;
  }

  @Override
  public List<ColumnInfo> columns() {
    return null;
  }

  @Override
  public List<DataOp> operands() {
    return null;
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
    buf.append(ast.toString());
    if (op != null) {
      buf.append("<-");
      this.op.toString(buf);
    }
    return buf;
  }

}
