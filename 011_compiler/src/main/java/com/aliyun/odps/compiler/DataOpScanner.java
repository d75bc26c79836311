/*
 * Default DataOpVisitor that walks operator trees. Table scans and operational ops are leaves that
 * return null. The unary and binary scan overloads visit one or both operands, if ops scan both
 * branches, and DdlTaskOp scans its wrapped op. Subclasses override visits or reduce to compute
 * results.
 */
package com.aliyun.odps.compiler;

public class DataOpScanner<R, P> implements DataOpVisitor<R, P> {
  @Override
  public R visit(TableScanOp o, P p) {
    return null;
  }

  /**
   * scan(o, p) resolves at compile time to the most specific overload for the op's static type.
   */
  @Override
  public R visit(TableSinkOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(JoinOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(UnionAllOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(ApplyOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(WindowOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(AggOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(SelectOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(FilterOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(SortOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(DistributeOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(LimitOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(CreateTableAsOp o, P p) {
    return scan(o, p);
  }

  @Override
  public R visit(DdlTaskOp o, P p) {
    return scan(o.op, p);
  }

  @Override
  public R visit(OperationalOp o, P p) {
    return null;
  }

  @Override
  public R visit(IfOp o, P p) {
    R r = scan(o.trueBranch, p);
    return scanAndReduce(o.falseBranch, p, r);
  }

  @Override
  public R visit(TableAliasOp o, P p) {
    return scan(o, p);
  }

  public R scan(DataOp o, P p) {
    return o == null ? null : o.accept(this, p);
  }

  R scan(UnaryTableOp o, P p) {
    return scan(o.getOperand(), p);
  }

  R scan(BinaryTableOp o, P p) {
    R r = scan(o.lhs, p);
    return scanAndReduce(o.rhs, p, r);
  }

  /**
   * The new result is passed first, so the default reduce returns the later-scanned side; for
   * example, a binary op yields its rhs result.
   */
  protected R scanAndReduce(DataOp o, P p, R r) {
    return reduce(scan(o, p), r);
  }

  public R reduce(R r1, R r2) {
    return r1;
  }
}
