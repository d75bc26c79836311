/*
 * Base for the hash join operators. It finds the hash-join plan node, then in setupLocalRunData
 * works out the output columns, the paired equal-key columns and the compiled filter and non-equal
 * expressions that the subclasses use. setupLocalRunData must run before process, because it pulls
 * the inputs and fills the key lists, the filters and proc. process reads one partition from each
 * parent and passes both to bigJoinSmall when the plan names the left parent as the big one,
 * otherwise to smallJoinBig. It then flushes the output. Subclasses index the side they read in
 * full with buildHashTable and test each pair with matches.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.pot.Expression;
import alsario.odps.pot.HashJoinProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.localrun.operation.util.ScalarExpressionProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DataHashJoin extends JoinOperation {

  /**
   * The plan node for this join; only its first join item is used, and that item is kept in
   * joinItem.
   */
  protected HashJoinProtos.HashJoin hashJoin;
  protected HashJoinProtos.HashJoin.JoinItems joinItem;

  /**
   * Filled in setupLocalRunData with one entry per equal expression, so equalsLeftCols.get(i)
   * pairs with equalsRightCols.get(i); both lists stay empty when the join has no equal keys.
   */
  protected List<ColumnMeta> equalsLeftCols = new ArrayList<>();
  protected List<ColumnMeta> equalsRightCols = new ArrayList<>();

  /**
   * Compiled non-equal condition over a left and a right row; it stays null when the join item has
   * none, so callers check hasNonEqualExpr before calling evaluate.
   */
  protected ScalarExpressionProcessor proc;

  /**
   * Single-side filters, each compiled against its own side's columns only.
   */
  protected List<ScalarExpressionProcessor> leftFilters = new ArrayList<>();
  protected List<ScalarExpressionProcessor> rightFilters = new ArrayList<>();

  public DataHashJoin(Map<String, Object> settings) {
    super(settings);
    hashJoin = (HashJoinProtos.HashJoin) settings.get("data.hash.join");
    // 只会有一个join item
    joinItem = hashJoin.getJoinItems(0);
  }

  public DataHashJoin(Map<String, Object> settings,
                      Pot.ExecutionPlan pot) {
    super(settings, pot);

    // Scans every operator of every task for the hash join whose id equals operationId; findFirst
    // keeps the first one, and get() throws NoSuchElementException when none matches.
    hashJoin = pot.getPot()
        .getTasksList()
        .stream()
        .flatMap(task -> task.getOperatorTreeList().stream())
        .filter(op -> op.hasHashJoin() && op.getHashJoin().getId().equals(operationId))
        .map(op -> op.getHashJoin())
        .findFirst()
        .get();
    // 只会有一个join item
    joinItem = hashJoin.getJoinItems(0);
  }

  @Override
  public int process() {
    stats.opStart();
    String leftPid = hashJoin.getLeftMostParent().getParentId();
    String rightPid = joinItem.getParentId();
    // 按照设置好的parent顺序拿到上游parent输入
    // 只会有一个分区
    LocalRunData leftData = inputData.get(leftPid).get(0);
    LocalRunData rightData = inputData.get(rightPid).get(0);

    // getTheBigOne holds a parent id; any value other than the left parent id takes the
    // small-join-big path.
    if (hashJoin.getTheBigOne().equals(leftPid)) {
      // 大表join小表
      bigJoinSmall(leftData, rightData);
    }else {
      // 小表join大表
      smallJoinBig(leftData, rightData);
    }
    // Runs only after the chosen join method has emitted all of its rows.
    flushOutput();
    stats.opEnd();
    processSuccess = true;
    return 0;
  }

  @Override
  public void setupLocalRunData() {
    // The inputs must be pulled first, because the metadata below is read from them.
    pullData();
    // 按照设置好的parent顺序拿到上游输入的元信息
    // 只会有一个分区
    String leftPid = hashJoin.getLeftMostParent().getParentId();
    String rightPid = joinItem.getParentId();
    DataSetMeta leftMeta = inputData.get(leftPid).get(0).getMetaData();
    DataSetMeta rightMeta = inputData.get(rightPid).get(0).getMetaData();
    // Output columns are the left columns followed by the right columns, the same order
    // DataRow.combine writes; a semi join's are the left columns, of the rows it passes.
    outputMeta = this instanceof HashLeftSemiJoin ? leftMeta : DataSetMeta.combineMeta(leftMeta, rightMeta);
    pushMetaData();

    // 处理equals代码
    for (HashJoinProtos.HashJoin.JoinItems.EqualExprs equalExp : joinItem.getEqualExprsList()) {
      // Each equal expression names one column on each side by its source and name, so the two
      // lists grow in step.
      equalsLeftCols.add(new ColumnMeta(equalExp.getLeftReference().getFrom(),
                                        equalExp.getLeftReference().getName()));
      equalsRightCols.add(new ColumnMeta(equalExp.getRightReference().getFrom(),
                                         equalExp.getRightReference().getName()));
    }

    // 把计算的expression处理成类
    if (joinItem.hasNonEqualExpr()) {
      // The two-sided processor is compiled with both metadata sets, so it can read columns from
      // either row.
      proc = new ScalarExpressionProcessor(joinItem.getNonEqualExpr(), leftMeta, rightMeta);
      proc.generateCode();
      proc.buildCode();
    }

    // 处理leftFilter和rightFilter代码
    for (Expression.ScalarExpression leftFlt : joinItem.getLeftFiltersList()) {
      ScalarExpressionProcessor leftProc = new ScalarExpressionProcessor(leftFlt, leftMeta);
      leftProc.generateCode();
      leftProc.buildCode();
      leftFilters.add(leftProc);
    }
    for (Expression.ScalarExpression rightFlt : joinItem.getRightFiltersList()) {
      ScalarExpressionProcessor rightProc = new ScalarExpressionProcessor(rightFlt, rightMeta);
      rightProc.generateCode();
      rightProc.buildCode();
      rightFilters.add(rightProc);
    }

    dataSetup = true;
  }

  /**
   * Receives the inputs in left-right order; process picks it when the left parent is the big
   * input.
   */
  protected abstract void bigJoinSmall(LocalRunData leftData, LocalRunData rightData);

  /**
   * A left and a right row match when their keys are equal and each passes its side's filters of
   * the join condition, a NULL counting as false; the non-equal expression is checked after.
   */
  protected boolean matches(DataRow leftRow, DataRow rightRow) {
    // A hash bucket groups rows by hash code only, so rows in the same bucket can still differ in
    // key, and this recheck drops them; && skips the filters once the keys differ.
    return compareKeys(leftRow, rightRow, equalsLeftCols, equalsRightCols) == 0
        && passes(leftFilters, leftRow) && passes(rightFilters, rightRow);
  }

  protected abstract void smallJoinBig(LocalRunData leftData, LocalRunData rightData);

  /**
   * Groups rows by row.hashCode(cols) and keeps input order within each bucket. Different keys
   * with the same hash share a list, which is why callers recheck with matches. Empty input gives
   * an empty map.
   */
  protected HashMap<Integer, List<DataRow>> buildHashTable(List<DataRow> input,
                                                           List<ColumnMeta> cols) {
    HashMap<Integer, List<DataRow>> ret = new HashMap<>();
    input.forEach(row -> {
      int hashCode = row.hashCode(cols);
      List<DataRow> rows = ret.get(hashCode);
      if (rows == null) {
        rows = new ArrayList<>();
        ret.put(hashCode, rows);
      }
      rows.add(row);
    });
    return ret;
  }

}
