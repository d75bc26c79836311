package com.aliyun.odps.compiler;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A forward analysis that marks columns of the operators of a task, operands before the operators
 * that read them. A mark follows a column through the operators that pass it on unchanged; an
 * alias keeps the marks of its operand's columns at the same places, and a union marks a column as
 * union says of the two columns it merges. Subclasses mark the columns an operator makes (add),
 * test expressions against the marks of the operator's input, and clear operators.
 */
abstract class ColumnAnalysisScanner extends TreeScanner<Void, Void> {

  /**
   * Marked columns per operator, kept in visit order. An operator gets an entry the first time
   * cols is asked for it.
   */
  Map<DataOp, Set<ColumnKey>> op2Cols = new LinkedHashMap<>();

  /**
   * Whether a column merged from two marked or unmarked columns is marked.
   */
  abstract boolean union(boolean l, boolean r);

  /**
   * Whether the expression computing a column of currentOp makes that column marked.
   */
  abstract boolean test(SyntaxTreeNode exp, DataOp currentOp);

  Set<ColumnKey> cols(DataOp op) {
    Set<ColumnKey> cols = op2Cols.get(op);
    // The set is created on first use, so an operator with no marks still maps to an empty set.
    if (cols == null) {
      cols = new LinkedHashSet<>();
      op2Cols.put(op, cols);
    }
    return cols;
  }

  /**
   * The marked columns of the operator's operands.
   */
  Set<ColumnKey> input(DataOp op) {
    Set<ColumnKey> input = new LinkedHashSet<>();
    for (DataOp operand : op.operands()) {
      input.addAll(cols(operand));
    }
    return input;
  }

  void add(DataOp op, ColumnKey c) {
    cols(op).add(c);
  }

  /**
   * Marks the columns of the operator that are marked columns of its operands.
   */
  void inherit(DataOp op) {
    Set<ColumnKey> input = input(op);
    for (ColumnInfo c : op.columns()) {
      // This matches because a passed-through column keeps its ColumnKey. ColumnKey equality
      // ignores names and the ColumnInfo subclass.
      if (input.contains(c)) {
        add(op, c);
      }
    }
  }

  void clear(DataOp op) {
    cols(op).clear();
  }

  private Void passOn(DataOp op) {
    inherit(op);
    return null;
  }

  @Override
  public Void visit(TableScanOp t, Void p) {
    // Operands are visited first, so their marks are complete before this operator reads them.
    super.visit(t, p);
    // A scan has no operands and so inherits nothing. Its marks come only from add.
    cols(t);
    return null;
  }

  @Override
  public Void visit(TableSinkOp t, Void p) {
    super.visit(t, p);
    return passOn(t);
  }

  @Override
  public Void visit(JoinOp t, Void p) {
    super.visit(t, p);
    return passOn(t);
  }

  @Override
  public Void visit(UnionAllOp t, Void p) {
    super.visit(t, p);
    // Columns are matched by position: union column i merges column i of each side. Both sides
    // need at least as many columns as the union.
    List<ColumnInfo> l = t.lhs.columns();
    List<ColumnInfo> r = t.rhs.columns();
    for (int i = 0; i < t.columns().size(); i++) {
      // e.g. when only the left column is marked, union(true, false) decides the mark of column i.
      if (union(cols(t.lhs).contains(l.get(i)), cols(t.rhs).contains(r.get(i)))) {
        add(t, t.columns().get(i));
      }
    }
    return null;
  }

  @Override
  public Void visit(ApplyOp t, Void p) {
    super.visit(t, p);
    return passOn(t);
  }

  @Override
  public Void visit(WindowOp t, Void p) {
    super.visit(t, p);
    return passOn(t);
  }

  @Override
  public Void visit(AggOp t, Void p) {
    super.visit(t, p);
    return passOn(t);
  }

  @Override
  public Void visit(SelectOp t, Void p) {
    super.visit(t, p);
    return passOn(t);
  }

  @Override
  public Void visit(FilterOp t, Void p) {
    super.visit(t, p);
    return passOn(t);
  }

  @Override
  public Void visit(SortOp t, Void p) {
    super.visit(t, p);
    return passOn(t);
  }

  @Override
  public Void visit(DistributeOp t, Void p) {
    super.visit(t, p);
    return passOn(t);
  }

  @Override
  public Void visit(LimitOp t, Void p) {
    super.visit(t, p);
    return passOn(t);
  }

  @Override
  public Void visit(TableAliasOp t, Void p) {
    super.visit(t, p);
    Set<ColumnKey> marked = cols(t.getOperand());
    List<ColumnInfo> in = t.getOperand().columns();
    // Alias columns line up with operand columns by index. Marks are copied by index rather than
    // inherited, since inherit finds only columns whose key is unchanged.
    for (int i = 0; i < in.size(); i++) {
      if (marked.contains(in.get(i))) {
        add(t, t.columns().get(i));
      }
    }
    return null;
  }
}
