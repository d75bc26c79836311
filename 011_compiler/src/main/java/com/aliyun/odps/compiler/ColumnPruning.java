/*
 * Removes output columns that no consumer needs from the operator graphs of a task and its
 * dependencies, using two passes that share op2Used. Mark walks down from every sink and DDL op.
 * For each operator it records which output columns are needed, then marks on each operand the
 * columns the operator's expressions read plus the needed ones it passes through. Sweep then walks
 * the same graphs and replaces each operator's column list, and for selects and aggregations its
 * expressions, with only the flagged entries. Mark must finish over all tasks before Sweep starts,
 * since Sweep reads and then deletes the flags.
 */
package com.aliyun.odps.compiler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ColumnPruning {

  /**
   * Per operator, one flag per position of its columns() at mark time; true means some consumer
   * reads that column, and marking only ever turns flags from false to true.
   */
  Map<DataOp,boolean[]> op2Used = new LinkedHashMap<DataOp,boolean[]>();
  /**
   * Sinks of IN subqueries found inside expressions during marking; they are not in any task's
   * sinks list, so sweep scans them separately.
   */
  Set<TableSinkOp> inSubquerySinks = new LinkedHashSet<TableSinkOp>();

  /**
   * Rewrites the task in place and returns the same object; marking covers the whole dependency
   * tree before any sweep, so each operator's flags are complete before its columns are cut.
   */
  static OdpsDataTask optimize(OdpsDataTask task) {
    ColumnPruning pruning = new ColumnPruning();
    pruning.mark(task);
    pruning.sweep(task);
    return task;
  }

  /**
   * Recurses into dependencies depth first, all sharing op2Used and inSubquerySinks, so an
   * operator reachable from several tasks collects uses from each of them.
   */
  private void mark(OdpsDataTask task) {
    Mark mark = new Mark();
    for (DataOp sink : task.sinks) {
      mark.scan(sink, null);
    }
    for (DataOp ddlOp : task.ddls) {
      mark.scan(ddlOp, null);
    }
    if (task.dependencies != null) {
      for (OdpsDataTask dependency : task.dependencies) {
        mark(dependency);
      }
    }

  }

  private void sweep(OdpsDataTask task) {
    Sweep sweep = new Sweep();
    for (DataOp sink : task.sinks) {
      sweep.scan(sink, null);
    }
    for (DataOp ddlOp : task.ddls) {
      sweep.scan(ddlOp, null);
    }
    // Subquery sinks are scanned again on every recursive sweep call; operators already swept have
    // lost their op2Used entry, so scan skips them the second time.
    for (DataOp inSubQuerySink : inSubquerySinks) {
      sweep.scan(inSubQuerySink, null);
    }
    if (task.dependencies != null) {
      for (OdpsDataTask dependency : task.dependencies) {
        sweep(dependency);
      }
    }
  }

  /**
   * Each visit marks the operands' columns before calling super.visit, so an operator's flags are
   * set by its consumers before its own visit passes them further down.
   */
  class Mark extends DataOpScanner<Void, Void> {

    @Override
    public Void visit(TableSinkOp op, Void p) {
      // A sink keeps every column it receives, which seeds the flags for everything below it.
      useAll(op);
      updateUse(op).propagate().done();
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(JoinOp op, Void p) {
      // For a user-defined join, columns named in its parameters and sort lists are marked on the
      // inputs directly, in addition to those reached through the condition and propagation below.
      if (op.joinType.equals(JoinType.USER_DEFINED)) {
        UserDefinedJoin udj = op.getUserDefinedJoin();

        if (udj.getParams() != null) {
          SyntaxTreeNodeList<Expression> params = udj.getParams();
          if (params != null) {
            for (Expression e : params) {
              if (!(e instanceof ColumnVariableFactor)) {
                continue;
              }
              ColumnVariableFactor c = (ColumnVariableFactor)e;
              // A parameter counts for a side only when that side is a TableAliasOp whose alias
              // equals the parameter's qualifier; e.g. parameter t1.k with lhs aliased t1 marks k
              // on lhs only.
              if (op.lhs instanceof TableAliasOp &&
                  c.getTableName().name().equals(((TableAliasOp)op.lhs).alias)) {
                ColumnInfo colRef = op.lhs.resolveColumn(c.getTableName().name(), c.getName().name());
                setUsed(op.lhs, colRef.index);
              }
              if (op.rhs instanceof TableAliasOp &&
                  c.getTableName().name().equals(((TableAliasOp)op.rhs).alias)) {
                ColumnInfo colRef = op.rhs.resolveColumn(c.getTableName().name(), c.getName().name());
                setUsed(op.rhs, colRef.index);
              }
            }
          }
        }

        if (udj.getColumnList() != null && !udj.getColumnList().isEmpty()) {
          if (udj.getLeftSortByList() != null && !udj.getLeftSortByList().isEmpty()) {
            Iterator<OrderByExpression> orderIt = udj.getLeftSortByList().iterator();
            while (orderIt.hasNext()) {
              OrderByExpression exp = orderIt.next();
              // Sort keys are expected to be plain column references, and the resolved column's
              // index is used directly as a position in the input's flags.
              assert (exp.getExpression() instanceof ColumnVariableFactor);
              ColumnInfo colRef = TreeExt.colRef((ColumnVariableFactor)exp.getExpression());
              setUsed(op.lhs, colRef.index);
            }
          }
          if (udj.getRightSortByList() != null && !udj.getRightSortByList().isEmpty()) {
            Iterator<OrderByExpression> orderIt = udj.getRightSortByList().iterator();
            while (orderIt.hasNext()) {
              OrderByExpression exp = orderIt.next();
              assert (exp.getExpression() instanceof ColumnVariableFactor);
              ColumnInfo colRef = TreeExt.colRef((ColumnVariableFactor)exp.getExpression());
              setUsed(op.rhs, colRef.index);
            }
          }
        }
      }
      updateUse(op, op.getCondition()).propagate().done();
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(UnionAllOp op, Void p) {
      // Union columns match by position: if output 2 is needed, column 2 of both inputs is marked,
      // whatever its name.
      boolean[] usesFromChildren = getUsed(op);
      for (int i = 0; i < usesFromChildren.length; ++i) {
        if (usesFromChildren[i]) {
          setUsed(op.lhs, i);
          setUsed(op.rhs, i);
        }
      }
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(ApplyOp op, Void p) {
      updateUse(op, op.function).propagate().done();
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(WindowOp op, Void p) {
      updateUse(op, op.windows).propagate().done();
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(AggOp op, Void p) {
      // Group keys are always marked; aggregate i is marked only when flag i of this op is set. If
      // nothing above has flagged this op yet, only group keys are marked.
      UseUpdater updater = updateUse(op, op.groupKeys);
      boolean[] usesFromChildren = op2Used.get(op);
      if (usesFromChildren != null && op.aggs != null) {
        for (int i = 0; i < op.aggs.size(); ++i) {
          if (usesFromChildren[i]) {
            updater.update(op.aggs.get(i));
          }
        }
      }
      updater.done();
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(SelectOp op, Void p) {
      // A select reads its input only through the expressions of its needed outputs; if output 1
      // is needed, the references in exps.get(1) are marked on the input, and other expressions
      // mark nothing.
      boolean[] usesFromChildren = getUsed(op);
      UseUpdater updater = new UseUpdater(op);
      for (int i = 0; i < usesFromChildren.length; ++i) {
        if (usesFromChildren[i]) {
          updater.update(op.exps.get(i));
        }
      }
      updater.done();
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(FilterOp op, Void p) {
      updateUse(op, op.getCondition()).propagate().done();
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(IfOp op, Void p) {
      // Each branch that op.branch reports as true adds all of that branch's columns to the marks.
      if (op.branch(true)) {
        updateUse(op).update(op.trueBranch.columns()).propagate().done();
      }
      if (op.branch(false)) {
        updateUse(op).update(op.falseBranch.columns()).propagate().done();
      }
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(SortOp op, Void p) {
      updateUse(op, op.orderByList).propagate().done();
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(DistributeOp op, Void p) {
      updateUse(op, op.distributeByList).propagate().done();
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(LimitOp op, Void p) {
      updateUse(op).propagate().done();
      super.visit(op, p);
      return null;
    }

    @Override
    public Void visit(TableAliasOp op, Void p) {
      updateUse(op).propagate().done();
      super.visit(op, p);
      return null;
    }

    /**
     * Each overload starts a UseUpdater for the op, optionally seeded with column references found
     * in a node or list of nodes.
     */
    UseUpdater updateUse(DataOp o) {
      return new UseUpdater(o);
    }

    UseUpdater updateUse(DataOp o, SyntaxTreeNode t) {
      return new UseUpdater(o).update(t);
    }

    UseUpdater updateUse(DataOp o, SyntaxTreeNodeList<? extends SyntaxTreeNode> nodes) {
      return new UseUpdater(o).update(nodes);
    }

    /**
     * Gathers the columns one operator reads; done() marks them on every operand, matched by
     * equality against each operand's columns().
     */
    class UseUpdater {
      DataOp op;
      Set<ColumnKey> uses;

      UseUpdater(DataOp op) {
        this.op = op;
        uses = new HashSet<ColumnKey>();
      }

      UseUpdater update(SyntaxTreeNode t) {
        if (t != null) {
          collectColRefs(t, uses);
        }
        return this;
      }

      UseUpdater update(SyntaxTreeNodeList<? extends SyntaxTreeNode> nodes) {
        if (nodes != null) {
          for (SyntaxTreeNode n : nodes) {
            collectColRefs(n, uses);
          }
        }
        return this;
      }

      UseUpdater update(List<ColumnInfo> nodes) {
        if (nodes != null) {
          uses.addAll(nodes);
        }
        return this;
      }

      /**
       * Adds the operator's own needed outputs to the read set, so that columns passed through
       * unchanged are matched against operand columns by key.
       */
      UseUpdater propagate() {
        boolean[] usesFromChildren = getUsed(op);
        for (int i = 0; i < usesFromChildren.length; ++i) {
          if (usesFromChildren[i]) {
            uses.add(op.columns().get(i));
          }
        }
        return this;
      }

      void done() {
        for (DataOp operand : op.operands()) {
          addUsed(operand, uses);
        }
      }
    }

    /**
     * Creates an all-false array sized to the operator's current column count on first request, so
     * callers never get null.
     */
    boolean[] getUsed(DataOp op) {
      boolean[] used = op2Used.get(op);
      if (used == null) {
        used = new boolean[op.columns().size()];
        op2Used.put(op, used);
      }
      return used;
    }

    /**
     * Marks each of op's columns that the set contains; flags already true stay as they are.
     */
    void addUsed(DataOp op, Set<ColumnKey> used) {
      boolean[] uses = getUsed(op);
      for (int i = 0; i < uses.length; ++i) {
        if (!uses[i]) {
          ColumnInfo c = op.columns().get(i);
          if (used.contains(c)) {
            uses[i] = true;
          }
        }
      }
    }

    void useAll(DataOp op) {
      boolean[] uses = getUsed(op);
      for (int i = 0; i < uses.length; ++i) {
        uses[i] = true;
      }
    }

    void setUsed(DataOp op, int index) {
      boolean[] uses = getUsed(op);
      uses[index] = true;
    }

    void collectColRefs(Iterable<? extends SyntaxTreeNode> nodes, final Set<ColumnKey> colRefs) {
      for (SyntaxTreeNode n : nodes) {
        collectColRefs(n, colRefs);
      }
    }

    /**
     * Adds every column reference in an expression tree; an IN subquery contributes only its
     * left-hand value's references, while its subquery is marked as a separate graph from its own
     * sink and remembered for the sweep.
     */
    void collectColRefs(SyntaxTreeNode t, final Set<ColumnKey> colRefs) {
      new TreeScanner<Void, Void>() {
        @Override
        public Void visit(ColumnVariableFactor t, Void v) {
          ColumnInfo c = TreeExt.colRef(t);
          colRefs.add(c);
          return null;
        }
        @Override
        public Void visit(InSubQuery t, Void v) {
          scan(t.getValue(), v);
          TableSinkOp sink = (TableSinkOp)TreeExt.lotOp(t.getSubQuery());
          assert sink != null;
          Mark.this.visit(sink, null);
          inSubquerySinks.add(sink);
          return null;
        }
      }.scan(t, null);
    }
  }

  /**
   * Each visit calls super.visit first, so inputs are cut before the operator that reads them.
   */
  class Sweep extends DataOpScanner<Void, Void> {

    /**
     * Returns the op's flagged columns in their old order, or an empty list with no flags; e.g.
     * columns [a,b,c] with flags [true,false,true] give [a,c].
     */
    List<ColumnInfo> sweepOutput(DataOp op) {
      List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
      boolean[] uses = op2Used.get(op);
      if (uses != null) {
        for (int i = 0; i < uses.length; ++i) {
          if (uses[i]) {
            columns.add(op.columns().get(i));
          }
        }
      }
      return columns;
    }

    @Override
    public Void visit(TableScanOp op, Void p) {
      super.visit(op, p);
      op.columns = sweepOutput(op);
      return null;
    }

    @Override
    public Void visit(JoinOp op, Void p) {
      super.visit(op, p);
      if (!op.joinType.equals(JoinType.USER_DEFINED)) {
        // Do not prune if the join is a user-defined join
        op.columns = sweepOutput(op);
      }
      return null;
    }

    @Override
    public Void visit(UnionAllOp op, Void p) {
      super.visit(op, p);
      op.columns = sweepOutput(op);
      return null;
    }

    @Override
    public Void visit(ApplyOp op, Void p) {
      super.visit(op, p);
      op.columns = sweepOutput(op);
      return null;
    }

    @Override
    public Void visit(WindowOp op, Void p) {
      super.visit(op, p);
      op.columns = sweepOutput(op);
      return null;
    }

    @Override
    public Void visit(AggOp op, Void p) {
      super.visit(op, p);
      // Aggregates and their output columns are filtered by the same index, keeping aggs and
      // aggCols aligned.
      SyntaxTreeNodeList<FunctionCall> usedAggs = new SyntaxTreeNodeList<FunctionCall>();
      List<ColumnInfo> usedAggCols = new ArrayList<ColumnInfo>();
      boolean[] usesFromChildren = op2Used.get(op);
      if (op.aggs != null) {
        for (int i = 0; i < op.aggs.size(); ++i) {
          if (usesFromChildren[i]) {
            usedAggs.add(op.aggs.get(i));
            usedAggCols.add(op.aggCols.get(i));
          }
        }
      }
      op.aggs = usedAggs;
      op.aggCols = usedAggCols;
      op.columns = sweepOutput(op);
      return null;
    }

    @Override
    public Void visit(SortOp op, Void p) {
      super.visit(op, p);
      op.columns = sweepOutput(op);
      return null;
    }

    @Override
    public Void visit(FilterOp op, Void p) {
      super.visit(op, p);
      op.columns = sweepOutput(op);
      return null;
    }

    @Override
    public Void visit(DistributeOp op, Void p) {
      super.visit(op, p);
      op.columns = sweepOutput(op);
      return null;
    }

    @Override
    public Void visit(LimitOp op, Void p) {
      super.visit(op, p);
      op.columns = sweepOutput(op);
      return null;
    }
    @Override
    public Void visit(SelectOp op, Void p) {
      super.visit(op, p);
      // Expressions are filtered with the same flags as columns, so exps stays aligned with the
      // cut column list.
      boolean[] usesFromChildren = op2Used.get(op);
      SyntaxTreeNodeList<ExpressionColumnSpec> usedCols = new SyntaxTreeNodeList<ExpressionColumnSpec>();
      for (int i = 0; i < usesFromChildren.length; ++i) {
        if (usesFromChildren[i]) {
          usedCols.add(op.exps.get(i));
        }
      }
      op.exps = usedCols;
      op.columns = sweepOutput(op);
      return null;
    }

    @Override
    public Void visit(TableAliasOp op, Void p) {
      super.visit(op, p);
      op.columns = sweepOutput(op);
      return null;
    }

    /**
     * Only operators reached during marking are swept. The entry is removed after the subtree is
     * done, so an operator reached from several parents is cut only once; a second cut would apply
     * its flags to the already shortened list.
     */
    @Override
    public Void scan(DataOp op, Void p) {
      if (op != null) {
        if (op2Used.containsKey(op)) {
          super.scan(op, p);
          op2Used.remove(op);
        }
      }
      return null;
    }
  }
}
