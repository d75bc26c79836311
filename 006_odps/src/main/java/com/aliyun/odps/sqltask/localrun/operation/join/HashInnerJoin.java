/*
 * Inner hash join: it emits only the left-right pairs whose keys match, that pass both sides'
 * filters and, if there is one, the non-equal condition. Each pair becomes one combined row with
 * the left columns first. Both directions read the small side fully into memory, index it by key
 * hash when there are equal keys, then stream the big side once and probe the index for each row.
 * Without equal keys every small-side row is a candidate. Every input and output row, and its
 * bytes, is counted in stats.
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

public class HashInnerJoin extends DataHashJoin {

  public HashInnerJoin(Map<String, Object> settings) {
    super(settings);
  }

  public HashInnerJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
  }

  @Override
  protected void bigJoinSmall(LocalRunData leftData, LocalRunData rightData) {
    // 拿到全部小表数据
    List<DataRow> rightRows = rightData.getReadIterator().readAllRows();
    // The right input is the small side here and is held whole in memory; its rows are counted
    // once, up front.
    stats.incInputRowCount(rightRows.size());
    stats.incInputByteCount(DataRow.getByteCount(rightRows));
    // 为小表数据建立哈希索引
    HashMap<Integer, List<DataRow>> hashTable = equalsRightCols.isEmpty() ?
                                                null : buildHashTable(rightRows, equalsRightCols);

    // 提前建立好输出的元数据
    DataSetMeta combinedMeta = DataSetMeta.combineMeta(leftData.getMetaData(),
                                                       rightData.getMetaData());

    // 提前拿好这几项, 不用每条输出都重复操作
    List<Object> sharedPartData = getSharedPartitionData(leftData, rightData);
    // Partition values and attachments shared by both inputs are computed once and reused for
    // every combined row.
    List<Object> sharedAttachments = getSharedAttachments(leftData, rightData);

    // 开始大表join小表
    LocalRunReadIterator readIter = leftData.getReadIterator();
    while (readIter.hasNext()) {
      DataRow leftRow = readIter.next();
      stats.incInputRowCount(1);
      stats.incInputByteCount(leftRow.getByteCount());

      // 拿到所有无差别小表数据
      int hashCode = leftRow.hashCode(equalsLeftCols);
      // With no equal keys the hash table is null, so every right row becomes a candidate and each
      // left row scans the whole right input.
      List<DataRow> candidates;
      if (hashTable == null) {
        candidates = rightRows;
      } else {
        // A bucket holds rows with the same hash, not necessarily the same key, and a missing
        // bucket gives null, which is handled just below.
        candidates = hashTable.get(hashCode);
      }
      // 没有小表符合条件的数据
      if (candidates == null || candidates.isEmpty()) {
        continue;
      }
      // 得到小表中的equals的数据
      List<DataRow> equalRows = candidates.stream()
          .filter(rightRow -> matches(leftRow, rightRow))
          .collect(Collectors.toList());
      // 没有相同的数据
      if (equalRows == null || equalRows.isEmpty()) {
        continue;
      }
      // 比较nonequals代码
      List<DataRow> nonEqualRows = !joinItem.hasNonEqualExpr() ? equalRows :
          equalRows.stream()
          .filter(rightRow -> {
            // A NULL result from the non-equal condition counts as no match.
            Boolean nonEqualResult = (Boolean) proc.evaluate(leftRow, rightRow);
            return nonEqualResult == null ? false : nonEqualResult;
          })
          .collect(Collectors.toList());
      // 没有非等价数据
      if (nonEqualRows == null || nonEqualRows.isEmpty()) {
        continue;
      }
      // 输出所有行
      nonEqualRows.forEach(rightRow -> {
        // Each surviving right row gives one output row: a left row matching three right rows
        // emits three rows, and one matching none emits nothing.
        DataRow dataRow = DataRow.combine(leftRow, rightRow,
                                          combinedMeta, sharedPartData, sharedAttachments);
        addProcessedData(dataRow);
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(dataRow.getByteCount());
      });
    }
  }

  @Override
  protected void smallJoinBig(LocalRunData leftData, LocalRunData rightData) {
    // 拿到全部小表数据
    List<DataRow> leftRows = leftData.getReadIterator().readAllRows();
    // In this direction the left input is the small side held in memory, and the right input is
    // streamed.
    stats.incInputRowCount(leftRows.size());
    stats.incInputByteCount(DataRow.getByteCount(leftRows));
    // 为小表数据建立哈希索引
    HashMap<Integer, List<DataRow>> hashTable = equalsLeftCols.isEmpty() ?
                                                null : buildHashTable(leftRows, equalsLeftCols);

    // 提前建立好输出的元数据
    DataSetMeta combinedMeta = DataSetMeta.combineMeta(leftData.getMetaData(),
                                                       rightData.getMetaData());

    // 提前拿好这几项, 不用每条输出都重复操作
    List<Object> sharedPartData = getSharedPartitionData(leftData, rightData);
    List<Object> sharedAttachments = getSharedAttachments(leftData, rightData);

    // 开始遍历大表join小表
    LocalRunReadIterator readIter = rightData.getReadIterator();
    while (readIter.hasNext()) {
      DataRow rightRow = readIter.next();
      stats.incInputRowCount(1);
      stats.incInputByteCount(rightRow.getByteCount());

      // 拿到所有无差别小表数据
      int hashCode = rightRow.hashCode(equalsRightCols);
      // The right row's hash over equalsRightCols probes buckets built from equalsLeftCols, which
      // relies on position i of both key lists naming the paired columns.
      List<DataRow> candidates;
      if (hashTable == null) {
        candidates = leftRows;
      }else {
        candidates = hashTable.get(hashCode);
      }
      // 没有小表符合条件的数据
      if (candidates == null || candidates.isEmpty()) {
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
                // A NULL result is again treated as false, so that pair is dropped.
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
        // Left columns still come first in the combined row, although the loop walks the right
        // input, so output rows follow the right input's order.
        DataRow dataRow = DataRow.combine(leftRow, rightRow,
                                          combinedMeta, sharedPartData, sharedAttachments);
        addProcessedData(dataRow);
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(dataRow.getByteCount());
      });
    }
  }

}
