/*
 * Rewrites UNION, INTERSECT and MINUS trees into plain data operators. dataOp builds these as
 * UnionAllOp nodes tagged with a SetOperationDesc under "setOp". convert reads the tag and
 * collectSetOpBranches flattens directly nested operations of the same kind into one branch list,
 * converting other nested ones on their own. convertSetOperator then builds the plan. UNION
 * becomes a chain of UnionAllOp, deduplicated by a grouping AggOp unless it is ALL. INTERSECT and
 * MINUS mark each branch with boolean columns, count the marks per distinct row, filter on those
 * counts and, for ALL, apply a DUPLICATE table call to the count.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.function.FunctionCategory;
import com.aliyun.odps.compiler.type.PrimitiveTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 1) 找出里面所有的连续的op，并在SetOperationDesc里记录op类型
 * 2) 转换所有的SetOperation
 */
public class SetOp2DataOp {

  private final TreeBuilder treeBuilder;

  SetOp2DataOp(TreeBuilder treeBuilder) {
    this.treeBuilder = treeBuilder;
  }

  /**
   * Entry point for a tagged node: the tag's operator and ALL flag seed the flattening. The flag
   * returned by the flattening may differ from the tag's; for example, INTERSECT ALL over a nested
   * distinct INTERSECT becomes distinct.
   */
  public DataOp convert(UnionAllOp op) {
    SetOperationDesc setOp = (SetOperationDesc) op.getTag("setOp");
    SetOperation.Operator setOpType = setOp.operator;
    boolean all = setOp.all;
    List<DataOp> branches = new ArrayList<>();
    all = collectSetOpBranches(op, setOpType, all, branches);
    return convertSetOperator(branches, setOpType, all);
  }

  /**
   * Flattens nested set operations of the same kind into branches and returns the resulting ALL flag.
   */
  private boolean collectSetOpBranches(
      DataOp op, SetOperation.Operator setOpType, boolean all, List<DataOp> branches) {
    // Anything that is not a UnionAllOp is a leaf branch and leaves the flag unchanged.
    if (!(op instanceof UnionAllOp)) {
      branches.add(op);
      return all;
    }

    UnionAllOp union = (UnionAllOp) op;

    SetOperationDesc setOp = (SetOperationDesc) op.getTag("setOp");
    SetOperation.Operator subOpType = setOp.operator;
    boolean subOpAll = setOp.all;

    // A different operator cannot be merged, so the nested node is converted on its own and used
    // as a single branch.
    if (subOpType != setOpType) {
      branches.add(convert(union));
      return all;
    }

    if (setOpType == SetOperation.Operator.UNION) {
      // Under UNION ALL a nested distinct UNION must keep its deduplication, so it stays a
      // separate branch. A nested UNION ALL under a distinct UNION is flattened because the outer
      // grouping removes duplicates anyway.
      if (all && !subOpAll) {
        branches.add(convert(union));
        return true;
      }
      collectSetOpBranches(union.lhs, setOpType, all, branches);
      collectSetOpBranches(union.rhs, setOpType, all, branches);
      return all;
    }

    if (setOpType == SetOperation.Operator.INTERSECT) {
      // Any distinct INTERSECT in the chain makes the whole chain distinct, so the flag is ANDed
      // and threaded through both sides.
      all = all && subOpAll;
      all = collectSetOpBranches(union.lhs, setOpType, all, branches);
      all = collectSetOpBranches(union.rhs, setOpType, all, branches);
      return all;
    }

    assert setOpType == SetOperation.Operator.MINUS;
    // A nested MINUS ALL under a distinct MINUS keeps its own multiset meaning by staying a
    // separate branch.
    if (!all && subOpAll) {
      branches.add(convert(union));
      return false;
    }

    // The left side continues the MINUS chain and supplies the first branch. Everything on the
    // right is subtracted together, so it is collected as a UNION, matching A MINUS B MINUS C = A
    // MINUS (B UNION C).
    all = collectSetOpBranches(union.lhs, setOpType, all && subOpAll, branches) && all;
    collectSetOpBranches(union.rhs, SetOperation.Operator.UNION, all, branches);
    return all;
  }

  private DataOp convertSetOperator(List<DataOp> branches, SetOperation.Operator setOpType, boolean all) {
    if (branches.size() == 1) {
      return branches.get(0);
    }

    if (setOpType == SetOperation.Operator.UNION) {
      DataOp op = unionAlls(branches);
      // Distinct UNION groups by every column with no aggregates, which leaves one row per
      // distinct value.
      if (!all) {
        op = new AggOp(
            op.pt,
            op,
            colRefs(op, op.columns().size()),
            SyntaxTreeNodeList.emptyList(),
            Collections.emptyList(),
            null);
      }
      return op;
    }

    // MINUS needs only two counters: one for the first branch and one shared by all subtracted
    // branches. INTERSECT needs one counter per branch.
    int shimColCount = setOpType == SetOperation.Operator.MINUS ? 2 : branches.size();
    List<DataOp> shims = new ArrayList<>(branches.size());
    List<String> names = new ArrayList<>(shimColCount);
    SyntaxTreeNodeList<ExpressionColumnSpec> appendedCols = new SyntaxTreeNodeList<>(shimColCount);
    // Template of typed NULL boolean columns, one per counter, later cloned for each branch.
    for (int i = 0; i < shimColCount; ++i) {
      String name = "__shim_setop_appended_col_" + i;
      names.add(name);
      appendedCols.add(
          treeBuilder.columnSpec(
              treeBuilder.nul(Token.EOF, PrimitiveTypes.BOOLEAN),
              name));
    }

    for (int i = 0; i < branches.size(); ++i) {
      DataOp branch = branches.get(i);
      // Branches past the last counter share it; with MINUS over A, B and C, indexes 0, 1 and 2
      // map to counters 0, 1 and 1.
      int shimCol = i >= shimColCount ? shimColCount - 1 : i;
      SyntaxTreeNodeList<ExpressionColumnSpec> appended = TreeExt.clone(appendedCols);
      // Only the branch's own marker is TRUE, so a COUNT over that marker, which skips NULLs,
      // counts rows coming from that branch.
      appended.set(shimCol, treeBuilder.columnSpec(treeBuilder.literal(Token.EOF, true), names.get(shimCol)));
      shims.add(new SelectOp(branch.pt, branch, true, appended));
    }

    DataOp op = unionAlls(shims);
    final SyntaxTreeNodeList<FunctionCall> aggs = new SyntaxTreeNodeList<>(shimColCount);
    // One COUNT per marker column, named after it, so later expressions refer to each count by the
    // marker's name.
    for (String name : names) {
      aggs.add(treeBuilder.count(Token.EOF, treeBuilder.colRef(treeBuilder.identifier(name), PrimitiveTypes.BOOLEAN)));
    }

    // The marker columns sit after the branch columns, so the leading usefulColSize columns are
    // the real data and become the grouping keys.
    int usefulColSize = op.columns().size() - shimColCount;
    op = new AggOp(op.pt, op, colRefs(op, usefulColSize), aggs, names, null);

    final String explodeColName = "__shim_setop_appended_col__cnt";
    // The aggregate output places the counts first, so skipping shimColCount columns leaves the
    // grouping columns.
    SyntaxTreeNodeList<ExpressionColumnSpec> cols
        = DataTaskGen.colInfos2Specs(op.columns().subList(shimColCount, op.columns().size()));
    // A row is in the intersection only when every branch holds it. LEAST of the counts is both
    // the test and the ALL multiplicity; for example, counts 3 and 2 give 2.
    if (setOpType == SetOperation.Operator.INTERSECT) {
      SyntaxTreeNodeList<Expression> args = new SyntaxTreeNodeList<>(shimColCount);
      for (String name : names) {
        args.add(treeBuilder.colRef(treeBuilder.identifier(name), PrimitiveTypes.BIGINT));
      }
      cols.add(
          treeBuilder.columnSpec(
              treeBuilder.functionCall(
                  treeBuilder.qName("LEAST"),
                  args,
                  FunctionCategory.SCALAR,
                  true),
              explodeColName));

      op = new SelectOp(op.pt, op, false, cols);
      op = new FilterOp(
          op.pt,
          op,
          treeBuilder.gt(
              treeBuilder.colRef(
                  treeBuilder.identifier(explodeColName),
                  PrimitiveTypes.BIGINT),
              treeBuilder.literal(0L)));
      // After this projection the first usefulColSize columns are the keys, with the count column
      // behind them.
      cols = DataTaskGen.colInfos2Specs(op.columns().subList(0, usefulColSize));
    } else if (all) {
      assert setOpType == SetOperation.Operator.MINUS;

      // MINUS ALL keeps the surplus; for example, 3 rows in the first branch and 1 across the
      // subtracted ones leave 2.
      Expression minus = treeBuilder.minus(
          treeBuilder.colRef(treeBuilder.identifier(names.get(0)), PrimitiveTypes.BIGINT),
          treeBuilder.colRef(treeBuilder.identifier(names.get(1)), PrimitiveTypes.BIGINT));
      cols.add(treeBuilder.columnSpec(minus, explodeColName));
      op = new SelectOp(op.pt, op, false, cols);
      op = new FilterOp(
          op.pt,
          op,
          treeBuilder.gt(
              treeBuilder.colRef(
                  treeBuilder.identifier(explodeColName),
                  PrimitiveTypes.BIGINT),
              treeBuilder.literal(0L)));
      cols = DataTaskGen.colInfos2Specs(op.columns().subList(0, usefulColSize));
    } else {
      assert setOpType == SetOperation.Operator.MINUS;

      // Distinct MINUS keeps a key present in the first branch and in none of the subtracted ones.
      // Here cols still holds the grouping columns taken from the aggregate.
      Expression filter = treeBuilder.and(
          treeBuilder.gt(
              treeBuilder.colRef(treeBuilder.identifier(names.get(0)), PrimitiveTypes.BIGINT),
              treeBuilder.literal(0L)),
          treeBuilder.eq(
              treeBuilder.colRef(treeBuilder.identifier(names.get(1)), PrimitiveTypes.BIGINT),
              treeBuilder.literal(0L)));
      op = new FilterOp(op.pt, op, filter);
    }

    // For ALL, the count column is the only argument of the table-valued DUPLICATE call, applied
    // after the first usefulColSize columns.
    if (all) {
      SyntaxTreeNodeList<Expression> args = new SyntaxTreeNodeList<>(new Expression[] {
          treeBuilder.colRef(treeBuilder.identifier(explodeColName), PrimitiveTypes.BIGINT)});
      FunctionCall call = treeBuilder.functionCall(
          treeBuilder.qName("DUPLICATE"),
          args,
          FunctionCategory.TABLE_VALUED,
          true);
      op = new ApplyOp(
          op.pt,
          op,
          usefulColSize,
          false,
          call,
          Collections.singletonList(explodeColName),
          explodeColName + "_dup_shim");
    }

    // The final projection keeps only the data columns, dropping the counters and the count
    // column.
    op = new SelectOp(op.pt, op, cols);
    return op;
  }

  /**
   * Builds table-qualified, typed references to the first len columns of op, in order.
   */
  private SyntaxTreeNodeList<ColumnVariableFactor> colRefs(DataOp op, int len) {
    List<ColumnInfo> columns = op.columns();
    SyntaxTreeNodeList<ColumnVariableFactor> cols = new SyntaxTreeNodeList<>(len);
    for (int i = 0; i < len; ++i) {
      ColumnInfo column = columns.get(i);
      cols.add(treeBuilder.colRef(
          new Identifier(column.tableName), new Identifier(column.name), column.type));
    }
    return cols;
  }

  /**
   * Builds a left-deep chain of UnionAllOp; the list must not be empty, since element 0 is read.
   */
  private DataOp unionAlls(List<DataOp> branches) {
    DataOp op = branches.get(0);
    for (int i = 1; i < branches.size(); ++i) {
      op = new UnionAllOp(op.pt, op, branches.get(i));
    }
    return op;
  }

  /**
   * Payload stored on a UnionAllOp under the key "setOp" to record which set operation it stands
   * for and whether it is ALL.
   */
  private static class SetOperationDesc {
    SetOperation.Operator operator;
    boolean all;
  }

  /**
   * Builds the tagged UnionAllOp that convert and collectSetOpBranches later read back.
   */
  static UnionAllOp dataOp(
      ParseTreeInfo pt, DataOp lhs, DataOp rhs, SetOperation.Operator operator, boolean all) {
    UnionAllOp unionAllOp = new UnionAllOp(pt, lhs, rhs);
    SetOperationDesc desc = new SetOperationDesc();
    desc.operator = operator;
    desc.all = all;
    unionAllOp.setTag("setOp", desc);
    return unionAllOp;
  }
}
