/*
 * Base for the merge join operators. It finds the merge-join plan node, then in setupLocalRunData
 * works out the output columns, the paired equal-key columns, and the compiled non-equal and
 * single-side filter expressions for a subclass's join method. setupLocalRunData must run before
 * process. process reads one partition from the left-most parent and one from the join item's
 * parent, calls join, then flushes the output. getEqualBlockRows lets a subclass walk an input one
 * run of equal keys at a time, so rows with equal keys must sit next to each other.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.pot.Expression;
import alsario.odps.pot.MergeJoinProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.localrun.operation.util.ScalarExpressionProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DataMergeJoin extends JoinOperation {

  protected MergeJoinProtos.MergeJoin mergeJoin;
  protected MergeJoinProtos.MergeJoin.JoinItems joinItem;

  protected List<ColumnMeta> equalsLeftCols = new ArrayList<>();
  protected List<ColumnMeta> equalsRightCols = new ArrayList<>();

  /**
   * One compiled processor per non-equal expression; a merge join item may carry several, and the
   * list is empty when it has none.
   */
  protected List<ScalarExpressionProcessor> procs = new ArrayList<>();

  protected List<ScalarExpressionProcessor> leftFilters = new ArrayList<>();
  protected List<ScalarExpressionProcessor> rightFilters = new ArrayList<>();

  public DataMergeJoin(Map<String, Object> settings) {
    super(settings);
    mergeJoin = (MergeJoinProtos.MergeJoin) settings.get("data.merge.join");
    // 只会有一个join item
    joinItem = mergeJoin.getJoinItems(0);
  }

  public DataMergeJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);

    // Looks in every task's operators for the merge join whose id equals operationId; get() throws
    // NoSuchElementException when there is none.
    mergeJoin = pot.getPot()
        .getTasksList()
        .stream()
        .flatMap(task -> task.getOperatorTreeList().stream())
        .filter(op -> op.hasMergeJoin() && op.getMergeJoin().getId().equals(operationId))
        .map(op -> op.getMergeJoin())
        .findFirst()
        .get();
    // 只会有一个join item
    joinItem = mergeJoin.getJoinItems(0);
  }

  @Override
  public int process() {
    stats.opStart();
    // 按照设置好的parent顺序拿到上游parent输入
    // 只会有一个分区
    LocalRunData leftData = inputData.get(mergeJoin.getLeftMostParent().getParentId()).get(0);
    LocalRunData rightData = inputData.get(joinItem.getParentId()).get(0);
    join(leftData, rightData);
    flushOutput();
    stats.opEnd();
    processSuccess = true;
    return 0;
  }

  @Override
  public void setupLocalRunData() {
    pullData();
    // 按照设置好的parent顺序拿到上游输入的元信息
    // 只会有一个分区
    DataSetMeta leftMeta = inputData.get(mergeJoin.getLeftMostParent().getParentId()).get(0).getMetaData();
    DataSetMeta rightMeta = inputData.get(joinItem.getParentId()).get(0).getMetaData();
    // For every subclass, the output columns are the left ones followed by the right ones.
    outputMeta = DataSetMeta.combineMeta(leftMeta, rightMeta);
    pushMetaData();

    // 处理equals代码
    for (MergeJoinProtos.MergeJoin.JoinItems.EqualExprs equalExp : joinItem.getEqualExprsList()) {
      equalsLeftCols.add(new ColumnMeta(equalExp.getLeftReference().getFrom(),
                                        equalExp.getLeftReference().getName()));
      equalsRightCols.add(new ColumnMeta(equalExp.getRightReference().getFrom(),
                                         equalExp.getRightReference().getName()));
    }

    // 处理nonequal代码
    for (Expression.ScalarExpression nonEqualExpr : joinItem.getNonEqualExprsList()) {
      // Non-equal expressions read columns from both rows, so they are compiled against both
      // metadata sets.
      ScalarExpressionProcessor proc = new ScalarExpressionProcessor(nonEqualExpr, leftMeta, rightMeta);
      proc.generateCode();
      proc.buildCode();
      procs.add(proc);
    }

    // 处理leftFilter代码
    for (Expression.ScalarExpression leftFlt : joinItem.getLeftFiltersList()) {
      ScalarExpressionProcessor proc = new ScalarExpressionProcessor(leftFlt, leftMeta);
      proc.generateCode();
      proc.buildCode();
      leftFilters.add(proc);
    }

    // 处理rightFilter代码
    for (Expression.ScalarExpression rightFlt : joinItem.getRightFiltersList()) {
      ScalarExpressionProcessor proc = new ScalarExpressionProcessor(rightFlt, rightMeta);
      proc.generateCode();
      proc.buildCode();
      rightFilters.add(proc);
    }

    dataSetup = true;
  }

  /**
   * Subclasses do the whole join here; process passes the inputs in left-right order and flushes
   * only after this returns.
   */
  protected abstract void join(LocalRunData leftData, LocalRunData rightData);

  /**
   * 把it中从当前位置开始equalsCols对应值相同的DataRow全都取出来
   * 把it当前位置移动相应数量
   * @param it 需要操作的iterator
   * @param equalsCols 需要比较的列
   */
  protected static List<DataRow> getEqualBlockRows(LocalRunReadIterator it, List<ColumnMeta> equalsCols) {
    List<DataRow> ret = new ArrayList<>();
    // An exhausted iterator gives an empty list, not null.
    if(!it.hasNext()) {
      return ret;
    }
    // The first row is consumed and becomes the reference that every following row is compared
    // with.
    DataRow firstRow = it.next();
    ret.add(firstRow);
    while(it.hasNext()) {
      // The following row is inspected with curRow and consumed with next() only when it compares
      // equal, so the first row of the next block stays unread. For keys 1, 1, 2 the call returns
      // the two rows with key 1 and leaves 2 to be read next.
      DataRow curRow = it.curRow();
      int cmp = DataRow.compareByCols(firstRow, curRow, equalsCols, equalsCols);
      if (cmp != 0) {
        break;
      }
      it.next();
      ret.add(curRow);
    }
    return ret;
  }

}
