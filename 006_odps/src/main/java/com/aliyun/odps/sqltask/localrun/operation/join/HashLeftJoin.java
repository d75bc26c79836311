/*
 * Left outer hash join: every left row appears at least once in the output. It is joined with each
 * right row that passes matches and the non-equal condition, or with an all-NULL right row when
 * none does. When the left side is big it is streamed, and each left row is padded at once if
 * nothing matches. When the left side is small it is held in memory, the right side is streamed,
 * and per-row match counts decide at the end which left rows to pad. A non-equal expression
 * disables the hash table, so each probe scans the whole small side.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class HashLeftJoin extends DataHashJoin {

  public HashLeftJoin(Map<String, Object> settings) {
    super(settings);
  }

  public HashLeftJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
  }

  @Override
  protected void bigJoinSmall(LocalRunData leftData, LocalRunData rightData) {
    // 拿到全部小表数据
    List<DataRow> rightRows = rightData.getReadIterator().readAllRows();
    // The right input is the small side, held in memory; its rows are counted once, before the
    // loop.
    stats.incInputRowCount(rightRows.size());
    stats.incInputByteCount(DataRow.getByteCount(rightRows));
    // 为小表数据建立哈希索引
    HashMap<Integer, List<DataRow>> hashTable = (equalsRightCols.isEmpty()
                                                 || joinItem.hasNonEqualExpr())?
                                                null : buildHashTable(rightRows, equalsRightCols);
    // 获取右表全部为null的一行(小表补空)
    DataRow rightNullRow = DataRow.getNullRow(rightData.getMetaData());

    // 提前建立好输出的元数据
    DataSetMeta combinedMeta = DataSetMeta.combineMeta(leftData.getMetaData(),
                                                       rightData.getMetaData());

    // 提前拿好这几项, 不用每条输出都重复操作
    List<Object> sharedPartData = getSharedPartitionData(leftData, rightData);
    // The all-NULL right row, built from the right metadata before the loop, is combined with
    // every left row that finds no partner.
    List<Object> sharedAttachments = getSharedAttachments(leftData, rightData);

    // 开始大表左join小表
    LocalRunReadIterator readIter = leftData.getReadIterator();
    while (readIter.hasNext()) {
      DataRow leftRow = readIter.next();
      stats.incInputRowCount(1);
      stats.incInputByteCount(leftRow.getByteCount());

      // 拿到所有无差别小表数据
      int hashCode = leftRow.hashCode(equalsLeftCols);
      // The hash table is null both when there are no equal keys and when a non-equal expression
      // exists; in either case the candidates are the whole right input, and matches does all of
      // the key checking.
      List<DataRow> candidates;
      if (hashTable == null) {
        candidates = rightRows;
      }else {
        candidates = hashTable.get(hashCode);
      }
      // 没有小表符合条件的数据
      if (candidates == null || candidates.isEmpty()) {
        // 给右表补空
        DataRow dataRow = DataRow.combine(leftRow, rightNullRow,
                                          combinedMeta, sharedPartData, sharedAttachments);
        // A missing or empty bucket means no right row shares the key's hash, so the left row is
        // emitted once, padded.
        addProcessedData(dataRow);
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(dataRow.getByteCount());
        continue;
      }
      // 得到小表中的equals的数据
      List<DataRow> equalRows = candidates.stream()
          .filter(rightRow -> matches(leftRow, rightRow))
          .collect(Collectors.toList());
      // 没有相同的数据
      if (equalRows == null || equalRows.isEmpty()) {
        // 给右表补空
        DataRow dataRow = DataRow.combine(leftRow, rightNullRow,
                                          combinedMeta, sharedPartData, sharedAttachments);
        // Candidates existed but none passed the key and filter checks; a left row rejected by its
        // own side's filters also lands here and is still kept with NULL right columns.
        addProcessedData(dataRow);
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(dataRow.getByteCount());
        continue;
      }
      // 比较nonequals代码
      List<DataRow> nonEqualRows = !joinItem.hasNonEqualExpr() ? equalRows :
          equalRows.stream()
              .filter(rightRow -> {
                // A NULL result from the non-equal condition counts as false.
                Boolean nonEqualResult = (Boolean) proc.evaluate(leftRow, rightRow);
                return nonEqualResult == null ? false : nonEqualResult;
              })
              .collect(Collectors.toList());
      // 没有非等价数据
      if (nonEqualRows == null || nonEqualRows.isEmpty()) {
        // 给右表补空
        DataRow dataRow = DataRow.combine(leftRow, rightNullRow,
                                          combinedMeta, sharedPartData, sharedAttachments);
        // Equal rows existed but the non-equal condition rejected all of them, so the left row is
        // still emitted once, padded.
        addProcessedData(dataRow);
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(dataRow.getByteCount());
        continue;
      }
      // 输出所有行
      nonEqualRows.forEach(rightRow -> {
        // Each passing right row gives one output row, so a left row with at least one surviving
        // pair is never padded.
        DataRow joinedRow = DataRow.combine(leftRow, rightRow,
                                          combinedMeta, sharedPartData, sharedAttachments);
        addProcessedData(joinedRow);
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(joinedRow.getByteCount());
      });
    }
  }

  @Override
  protected void smallJoinBig(LocalRunData leftData, LocalRunData rightData) {
    // 拿到全部小表数据
    List<DataRow> leftRows = leftData.getReadIterator().readAllRows();
    // In this direction the left input is the small side, held in memory and counted once.
    stats.incInputRowCount(leftRows.size());
    stats.incInputByteCount(DataRow.getByteCount(leftRows));
    // 为小表数据建立哈希索引
    HashMap<Integer, List<DataRow>> hashTable = (equalsLeftCols.isEmpty()
                                                 || joinItem.hasNonEqualExpr())?
                                                null : buildHashTable(leftRows, equalsLeftCols);

    // 给小表所有数据加索引
    IntStream.range(0, leftRows.size())
        .forEach(i -> leftRows.get(i).setIndex(i));

    // 获取右表全部为null的一行(小表补空)
    DataRow rightNullRow = DataRow.getNullRow(rightData.getMetaData());

    // 记录每个左表的元素和右表多少元素关联上
    int[] matchCounts = new int[leftRows.size()];

    // 提前建立好输出的元数据
    DataSetMeta combinedMeta = DataSetMeta.combineMeta(leftData.getMetaData(),
                                                       rightData.getMetaData());

    // 提前拿好这几项, 不用每条输出都重复操作
    List<Object> sharedPartData = getSharedPartitionData(leftData, rightData);
    List<Object> sharedAttachments = getSharedAttachments(leftData, rightData);

    // 开始遍历大表
    LocalRunReadIterator readIter = rightData.getReadIterator();
    // Before this loop each left row's index is set to its position in leftRows, so
    // matchCounts[leftRow.getIndex()] counts that row's surviving partners across the whole right
    // input.
    while (readIter.hasNext()) {
      DataRow rightRow = readIter.next();
      stats.incInputRowCount(1);
      stats.incInputByteCount(rightRow.getByteCount());
      // 拿到所有无差别小表数据
      int hashCode = rightRow.hashCode(equalsRightCols);
      List<DataRow> candidates;
      if (hashTable == null) {
        // With no equal keys, or with a non-equal expression, the hash table is null and all left
        // rows are checked for every right row.
        candidates = leftRows;
      }else {
        candidates = hashTable.get(hashCode);
      }
      // 没有小表符合条件的数据
      if (candidates == null || candidates.isEmpty()) {
        // Right rows without a partner are dropped; in this join only left rows get NULL padding.
        continue;
      }

      // 得到小表中的equals的数据
      List<DataRow> equalRows = candidates.stream()
          .filter(leftRow -> matches(leftRow, rightRow))
          .collect(Collectors.toList());

      // 没有相同的数据
      if (equalRows == null || equalRows.isEmpty()) {
        continue;
      }
      // 比较nonequals代码
      List<DataRow> nonEqualRows = !joinItem.hasNonEqualExpr() ? equalRows :
          equalRows.stream()
              .filter(leftRow -> {
                Boolean nonEqualResult = (Boolean) proc.evaluate(leftRow, rightRow);
                return nonEqualResult == null ? false : nonEqualResult;
              })
              .collect(Collectors.toList());
      // 没有非等价数据
      if (nonEqualRows == null || nonEqualRows.isEmpty()) {
        continue;
      }
      // 输出所有行
      nonEqualRows.forEach(leftRow -> {
        // Matched rows come out in the right input's order, with the left columns first.
        DataRow joinedRow = DataRow.combine(leftRow, rightRow,
                                          combinedMeta, sharedPartData, sharedAttachments);
        addProcessedData(joinedRow);
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(joinedRow.getByteCount());
        // 对应小表数据关联上了一行
        matchCounts[leftRow.getIndex()]++;
      });
    }
    // 把没有关联上的小表元素输出
    for (int i = 0; i < matchCounts.length; i++) {
      // Padding waits until the whole right input is read, because a left row may match a later
      // right row. With three left rows where only row 1 matched twice, matchCounts is [0, 2, 0],
      // so rows 0 and 2 are emitted with NULL right columns after all the joined rows.
      if (matchCounts[i] == 0) {
        DataRow leftRow = leftRows.get(i);
        // 给右表补空
        DataRow dataRow = DataRow.combine(leftRow, rightNullRow,
                                          combinedMeta, sharedPartData, sharedAttachments);
        addProcessedData(dataRow);
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(dataRow.getByteCount());
      }
    }
  }
}
