/*
 * Computes a right outer join of two local data sets in one thread. Every matched pair becomes one
 * combined row, each right row without a match is emitted once with a null row in place of the
 * left columns, and unmatched left rows are dropped. The side that is buffered decides how
 * unmatched right rows are found. When the right side is buffered, a match-count array indexed by
 * row position records hits during the left stream, and zero counts are emitted afterwards; when
 * the left side is buffered, each streamed right row is settled as soon as it is read. Matching
 * goes through a hash bucket, matches and the optional non-equal expression.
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

/**
 * 使用hash join实现实现本地执行的right join
 * 使用单个线程
 */
public class HashRightJoin extends DataHashJoin {

    public HashRightJoin(Map<String, Object> settings) {
        super(settings);
    }

    public HashRightJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    /**
     * Buffers the right rows and streams the left; a left row that finds no match produces
     * nothing, since only the right side is preserved.
     */
    protected void bigJoinSmall(LocalRunData leftData, LocalRunData rightData) {
        List<DataRow> rightRows = rightData.getReadIterator().readAllRows();
        stats.incInputRowCount(rightRows.size());
        stats.incInputByteCount(DataRow.getByteCount(rightRows));

        // With no equality columns or with a non-equal expression there is no table, and every
        // right row is a candidate for each left row.
        HashMap<Integer, List<DataRow>> hashTable =
            (equalsRightCols.isEmpty() || joinItem.hasNonEqualExpr()) ?
                null : buildHashTable(rightRows, equalsRightCols);

        DataRow leftNullRow = DataRow.getNullRow(leftData.getMetaData());
        // Positions must be set before the stream because matchCounts is addressed by
        // rightRow.getIndex().
        IntStream.range(0, rightRows.size()).forEach(i -> rightRows.get(i).setIndex(i));
        int[] matchCounts = new int[rightRows.size()];

        DataSetMeta combinedMeta = DataSetMeta.combineMeta(leftData.getMetaData(),
            rightData.getMetaData());
        List<Object> sharedPartData = getSharedPartitionData(leftData, rightData);
        List<Object> sharedAttachments = getSharedAttachments(leftData, rightData);

        LocalRunReadIterator readIter = leftData.getReadIterator();
        while (readIter.hasNext()) {
            DataRow leftRow = readIter.next();
            stats.incInputRowCount(1);
            stats.incInputByteCount(leftRow.getByteCount());

            int hashCode = leftRow.hashCode(equalsLeftCols);
            // 等值条件列为空
            List<DataRow> candidates = hashTable == null ? rightRows : hashTable.get(hashCode);
            // An empty or missing bucket drops this left row without output.
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            List<DataRow> equalRows = candidates.stream()
                .filter(rightRow -> matches(leftRow, rightRow))
                .collect(Collectors.toList());
            if (equalRows == null || equalRows.isEmpty()) {
                continue;
            }

            // 过滤非等值条件
            List<DataRow> nonEqualRows = !joinItem.hasNonEqualExpr() ? equalRows :
                equalRows.stream()
                    .filter(rightRow -> {
                        // A null from the expression is treated as false.
                        Boolean nonEqualResult = (Boolean) proc.evaluate(leftRow, rightRow);
                        return nonEqualResult != null && nonEqualResult;
                    })
                    .collect(Collectors.toList());
            if (nonEqualRows == null || nonEqualRows.isEmpty()) {
                continue;
            }
            // One output row per surviving right row; a count of one is enough to keep that right
            // row out of the padded pass, and later matches only raise it.
            nonEqualRows.forEach(rightRow -> {
                // 将左右两行数据合并加入输出
                DataRow dataRow = DataRow.combine(leftRow, rightRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
                // 更新被匹配到的right记录
                matchCounts[rightRow.getIndex()]++;
            });
        }

        // Example: right rows R0, R1, R2 with left rows matching only R1 leave counts 0, n, 0, so
        // (null, R0) and (null, R2) are emitted here, after all matched output.
        for (int i = 0; i < matchCounts.length; i++) {
            if (matchCounts[i] == 0) {
                DataRow rightRow = rightRows.get(i);
                DataRow dataRow = DataRow.combine(leftNullRow, rightRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
            }
        }
    }

    /**
     * Buffers the left rows and streams the right; no match counts are kept because each right row
     * is either combined or padded with the left null row as soon as it is read, and left rows
     * nobody matched never appear.
     */
    protected void smallJoinBig(LocalRunData leftData, LocalRunData rightData) {
        List<DataRow> leftRows = leftData.getReadIterator().readAllRows();
        stats.incInputRowCount(leftRows.size());
        stats.incInputByteCount(DataRow.getByteCount(leftRows));

        DataRow leftNullRow = DataRow.getNullRow(leftData.getMetaData());
        HashMap<Integer, List<DataRow>> hashTable =
            (equalsLeftCols.isEmpty() || joinItem.hasNonEqualExpr()) ?
                null : buildHashTable(leftRows, equalsLeftCols);

        DataSetMeta combinedMeta = DataSetMeta.combineMeta(leftData.getMetaData(),
            rightData.getMetaData());
        List<Object> sharedPartData = getSharedPartitionData(leftData, rightData);
        List<Object> sharedAttachments = getSharedAttachments(leftData, rightData);

        LocalRunReadIterator readIter = rightData.getReadIterator();
        while (readIter.hasNext()) {
            DataRow rightRow = readIter.next();
            stats.incInputRowCount(1);
            stats.incInputByteCount(rightRow.getByteCount());

            int hashCode = rightRow.hashCode(equalsRightCols);
            // 等值条件列为空
            List<DataRow> candidates = hashTable == null ? leftRows : hashTable.get(hashCode);
            // No bucket for this hash: the right row is still emitted, with the left side all
            // null.
            if (candidates == null || candidates.isEmpty()) {
                DataRow dataRow = DataRow.combine(leftNullRow, rightRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
                continue;
            }

            List<DataRow> equalRows = candidates.stream()
                .filter(leftRow -> matches(leftRow, rightRow))
                .collect(Collectors.toList());
            if (equalRows == null || equalRows.isEmpty()) {
                DataRow dataRow = DataRow.combine(leftNullRow, rightRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
                continue;
            }

            // 过滤非等值条件
            List<DataRow> nonEqualRows = !joinItem.hasNonEqualExpr() ? equalRows :
                equalRows.stream()
                    .filter(leftRow -> {
                        // A null result counts as false, so the right row falls to the padded
                        // output below if no left row passes.
                        Boolean nonEqualResult = (Boolean) proc.evaluate(leftRow, rightRow);
                        return nonEqualResult != null && nonEqualResult;
                    })
                    .collect(Collectors.toList());
            if (nonEqualRows == null || nonEqualRows.isEmpty()) {
                DataRow dataRow = DataRow.combine(leftNullRow, rightRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
                continue;
            }

            // Several matching left rows give this right row several output rows and no padded
            // row.
            nonEqualRows.forEach(leftRow -> {
                // 将左右两行数据合并加入输出
                DataRow dataRow = DataRow.combine(leftRow, rightRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
            });
        }
    }
}
