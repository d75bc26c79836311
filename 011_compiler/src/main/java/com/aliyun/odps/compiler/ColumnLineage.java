package com.aliyun.odps.compiler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The table columns each column of a task is made from: a scanned column comes from itself, a
 * column passed on unchanged keeps its origins, and a computed column comes from the origins of
 * the columns its expression reads (all the operator's expressions, for aggregates, windows and
 * table functions).
 */
class ColumnLineage extends TreeScanner<Void, Void> {

  final Map<ColumnKey, Set<ColumnKey>> col2Origins = new LinkedHashMap<>();

  @Override
  protected Void scan(SyntaxTreeNode t, Void p) {
    // Operands are scanned first, so their origins exist when this operator reads them.
    super.scan(t, p);
    if (t instanceof TableScanOp) {
      for (ColumnInfo c : ((TableScanOp) t).columns()) {
        origins(c).add(c);
      }
    } else if (t instanceof SelectOp) {
      SelectOp select = (SelectOp) t;
      Iterator<ExpressionColumnSpec> colSpecIt = select.expressions().iterator();
      // There is one expression per column, in the same order, and the iterator must not run out
      // before the columns do.
      for (ColumnInfo c : select.columns) {
        origins(c).addAll(readBy(colSpecIt.next()));
      }
    } else if (t instanceof UnionAllOp || t instanceof TableAliasOp) {
      DataOp op = (DataOp) t;
      // For every operand, the origins of its column i go to this operator's column i. A union
      // thus gets the origins of both sides.
      for (DataOp operand : op.operands()) {
        List<ColumnInfo> in = operand.columns();
        for (int i = 0; i < in.size(); i++) {
          origins(op.columns().get(i)).addAll(origins(in.get(i)));
        }
      }
    } else if (t instanceof DataOp) {
      DataOp op = (DataOp) t;
      Set<ColumnKey> read = null;
      for (ColumnInfo c : op.columns()) {
        // Only columns this operator makes and that have no origins yet are handled.
        // Passed-through columns keep their key and so already have theirs.
        if (c.from == op && !col2Origins.containsKey(c)) {
          if (read == null) {
            // This is computed once, only when some column needs it. Every such column gets the
            // origins read by all the operator's expressions.
            read = readBy(op);
          }
          origins(c).addAll(read);
        }
      }
    }
    return null;
  }

  Set<ColumnKey> origins(ColumnKey c) {
    Set<ColumnKey> origins = col2Origins.get(c);
    if (origins == null) {
      origins = new LinkedHashSet<>();
      col2Origins.put(c, origins);
    }
    return origins;
  }

  /**
   * The origins of the columns the expression reads; for an operator, those its own expressions
   * read, its operands left out.
   */
  Set<ColumnKey> readBy(final SyntaxTreeNode exp) {
    final Set<ColumnKey> read = new LinkedHashSet<>();
    exp.accept(new TreeScanner<Void, Void>() {
      @Override
      protected Void scan(SyntaxTreeNode t, Void v) {
        // Nested operators are skipped, but exp itself is not, so an operator's own expressions
        // are read and its operands are not.
        return t instanceof DataOp && t != exp ? null : super.scan(t, v);
      }

      @Override
      public Void visit(ColumnVariableFactor t, Void v) {
        // The origins of the referenced column are added, not the column itself.
        read.addAll(origins(TreeExt.colRef(t)));
        return null;
      }
    }, null);
    return read;
  }
}
