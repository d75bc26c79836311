/*
 * Double-dispatch interface for logical plan operators, with one visit method per operator kind,
 * each taking a context argument and returning a result.
 */
package com.aliyun.odps.compiler;

public interface DataOpVisitor<R, P> {
  R visit(TableScanOp o, P p);

  R visit(TableSinkOp o, P p);

  R visit(JoinOp o, P p);

  R visit(UnionAllOp o, P p);

  R visit(ApplyOp o, P p);

  R visit(WindowOp o, P p);

  R visit(AggOp o, P p);

  R visit(SelectOp o, P p);

  R visit(FilterOp o, P p);

  R visit(SortOp o, P p);

  R visit(DistributeOp o, P p);

  R visit(LimitOp o, P p);

  R visit(TableAliasOp o, P p);

  R visit(CreateTableAsOp o, P p);

  R visit(DdlTaskOp o, P p);

  R visit(OperationalOp o, P p);

  R visit(IfOp o, P p);
}
