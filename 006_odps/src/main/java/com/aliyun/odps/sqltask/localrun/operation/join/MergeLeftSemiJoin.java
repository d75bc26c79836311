/*
 * Runs a merge left semi join or, when the join item's type is AntiLeftSemiJoin, an anti join.
 * Output rows are left rows written unchanged under the left input's meta, so the right side only
 * decides which rows survive. setupLocalRunData is overridden to set that meta and to compile the
 * key columns and non-equality processors. join passes them, with the antiJoin flag, in a
 * JoinParameters to the static mergeLeftSemiJoin. That method reads both sides block by block,
 * advancing whichever block has the smaller key.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.JoinTypeProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.MergeJoinProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.localrun.operation.util.ScalarExpressionProcessor;

import java.util.List;
import java.util.Map;

public class MergeLeftSemiJoin extends DataMergeJoin {
  /**
   * Set in each constructor from the join item read by the superclass constructor.
   */
  protected boolean antiJoin;

  public MergeLeftSemiJoin(Map<String, Object> settings) {
    super(settings);
    antiJoin = joinItem.getJoinType() == JoinTypeProtos.JoinType.AntiLeftSemiJoin;
  }

  public MergeLeftSemiJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
    antiJoin = joinItem.getJoinType() == JoinTypeProtos.JoinType.AntiLeftSemiJoin;
  }

  @Override
  protected void join(LocalRunData leftData, LocalRunData rightData) {
    stats.incInputRowCount(leftData.getNumRows() + rightData.getNumRows());
    stats.incInputByteCount((leftData.getNumRows() + rightData.getNumRows()) * 10L);

    JoinParameters param = new JoinParameters();
    param.instanceId = instanceId;
    param.antiJoin = antiJoin;
    param.leftData = leftData;
    param.rightData = rightData;
    param.equalsLeftCols = equalsLeftCols;
    param.equalsRightCols = equalsRightCols;
    param.leftFilters = leftFilters;
    param.rightFilters = rightFilters;
    param.unEqualProcs = procs;

    LocalRunData output = mergeLeftSemiJoin(param);
    for (DataRow row : output) {
      addProcessedData(row);
    }
    stats.incOutputRowCount(output.getNumRows());
  }

  public static LocalRunData mergeLeftSemiJoin(JoinParameters params) {
    LocalRunReadIterator leftIter = params.leftData.getReadIterator();
    LocalRunReadIterator rightIter = params.rightData.getReadIterator();
    // 左右输入需要用 List 保存当前重复部分
    List<DataRow> leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
    List<DataRow> rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);

    LocalRunData ret = new LocalRunData(params.instanceId);
    ret.setMetaData(params.leftData.getMetaData());

    while (!leftBlock.isEmpty() && !rightBlock.isEmpty()) {
      int result = compareKeys(leftBlock.get(0), rightBlock.get(0), params.equalsLeftCols, params.equalsRightCols);

      // For an anti join, left rows whose key holds a NULL also land here through compareKeys, so
      // they are kept.
      if (result < 0) {
        // 左侧重复部分比右侧小，AntiJoin 情况直接全部返回不考虑其他条件，
        // SemiJoin 情况丢弃
        if (params.antiJoin) {
          leftBlock.forEach((leftRow) -> {
            ret.getWriteIterator().next(leftRow);
          });
        }
        leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
      } else if (result > 0) {
        rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);
      } else {
        for (DataRow leftRow : leftBlock) {
          boolean matched = false;
          for (DataRow rightRow : rightBlock) {
            final DataRow leftToEval = leftRow;
            final DataRow rightToEval = rightRow;
            // The first passing right row ends the scan. A left row matched by 3 right rows is
            // written once by a semi join and not at all by an anti join.
            boolean passUnEqual = params.unEqualProcs.stream().allMatch((proc) -> {
              Boolean boolRes = (Boolean)proc.evaluate(leftToEval, rightToEval);
              return boolRes == null ? false : boolRes.booleanValue();
            });
            if (passUnEqual) {
              matched = true;
              break;
            }
          }
          // semi join keeps matched rows, anti join keeps rows without any match
          if (matched != params.antiJoin) {
            ret.getWriteIterator().next(leftRow);
          }
        }
        leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
        rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);
      }
    }

    // When the right side is exhausted no remaining left row can match. An anti join keeps the
    // held block and the rest of the iterator, while a semi join writes nothing more.
    if (params.antiJoin) {
      leftBlock.forEach((leftRow) -> {
        ret.getWriteIterator().next(leftRow);
      });
      while (leftIter.hasNext()) {
        DataRow leftRow = leftIter.next();
        ret.getWriteIterator().next(leftRow);
      }
    }
    ret.getWriteIterator().flush();
    return ret;
  }

  @Override
  public void setupLocalRunData() {
    // pullData runs first because the metas below are read from inputData, taking the first data
    // set of the left-most parent and of the join item's parent.
    pullData();
    DataSetMeta leftMeta = inputData.get(mergeJoin.getLeftMostParent().getParentId()).get(0).getMetaData();
    DataSetMeta rightMeta = inputData.get(joinItem.getParentId()).get(0).getMetaData();
    // The output meta is the left meta alone, since rows pass through unchanged; it is set before
    // pushMetaData is called.
    outputMeta = leftMeta;
    pushMetaData();

    // Left and right columns are appended in the same order, so index i of each list forms one
    // equality pair.
    for (MergeJoinProtos.MergeJoin.JoinItems.EqualExprs equalExp : joinItem.getEqualExprsList()) {
      equalsLeftCols.add(new ColumnMeta(equalExp.getLeftReference().getFrom(), equalExp.getLeftReference().getName()));
      equalsRightCols.add(new ColumnMeta(equalExp.getRightReference().getFrom(), equalExp.getRightReference().getName()));
    }
    for (Expression.ScalarExpression nonEqualExpr : joinItem.getNonEqualExprsList()) {
      // Each non-equality expression is compiled against both metas, matching the evaluate(left,
      // right) calls in the merge loop.
      ScalarExpressionProcessor proc = new ScalarExpressionProcessor(nonEqualExpr, leftMeta, rightMeta);
      proc.generateCode();
      proc.buildCode();
      procs.add(proc);
    }

    dataSetup = true;
  }
}
