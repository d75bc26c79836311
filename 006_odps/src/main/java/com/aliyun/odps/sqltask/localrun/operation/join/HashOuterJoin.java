/*
 * Computes a full outer join of two local data sets in one thread. Every matched pair is combined
 * into one output row, and each row of either side that never matched is emitted once, padded with
 * a null row built from the other side's metadata. One side is buffered and the other streamed: a
 * streamed row with no match is padded and emitted at once, while the buffered side's unmatched
 * rows are tracked in a match-count array indexed by row position and emitted after the stream
 * ends. Matching goes through a hash bucket, then matches, then the optional non-equal expression,
 * and failing any stage counts as no match.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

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
 * 使用hash join实现实现本地执行的fulljoin
 * 使用单个线程
 */
public class HashOuterJoin extends DataHashJoin {

    public HashOuterJoin(Map<String, Object> settings) {
        super(settings);
    }

    /**
     * Buffers the right side; output is first all left-driven rows in left read order, then the
     * right rows nobody matched, in buffered order.
     */
    protected void bigJoinSmall(LocalRunData leftData, LocalRunData rightData) {
        List<DataRow> rightRows = rightData.getReadIterator().readAllRows();
        stats.incInputRowCount(rightRows.size());
        stats.incInputByteCount(DataRow.getByteCount(rightRows));

        // Without equality columns or when a non-equal expression exists, no table is built and
        // each left row is compared against every right row.
        HashMap<Integer, List<DataRow>> hashTable =
            (equalsRightCols.isEmpty() || joinItem.hasNonEqualExpr()) ?
                null : buildHashTable(rightRows, equalsRightCols);

        // Null rows carry each side's shape so an unmatched row from the other side can be padded
        // to the full combined width.
        DataRow leftNullRow = DataRow.getNullRow(leftData.getMetaData());
        DataRow rightNullRow = DataRow.getNullRow(rightData.getMetaData());
        // Indexes must be set before the stream so matchCounts can be addressed by a right row's
        // position.
        IntStream.range(0, rightRows.size()).forEach(i -> rightRows.get(i).setIndex(i));
        int[] matchCounts = new int[rightRows.size()];

        // Computed once per call rather than per output row; every combine call below reuses this
        // merged metadata and the two shared lists.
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
            // A hash with no bucket yields null; the left row is still emitted, paired with the
            // right null row.
            if (candidates == null || candidates.isEmpty()) {
                DataRow dataRow = DataRow.combine(leftRow, rightNullRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
                continue;
            }

            List<DataRow> equalRows = candidates.stream()
                .filter(rightRow -> matches(leftRow, rightRow))
                .collect(Collectors.toList());
            if (equalRows == null || equalRows.isEmpty()) {
                DataRow dataRow = DataRow.combine(leftRow, rightNullRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
                continue;
            }

            // 过滤非等值条件
            List<DataRow> nonEqualRows = !joinItem.hasNonEqualExpr() ? equalRows :
                equalRows.stream()
                    .filter(rightRow -> {
                        // A null result from the expression is treated like false.
                        Boolean nonEqualResult = (Boolean) proc.evaluate(leftRow, rightRow);
                        return nonEqualResult != null && nonEqualResult;
                    })
                    .collect(Collectors.toList());
            if (nonEqualRows == null || nonEqualRows.isEmpty()) {
                DataRow dataRow = DataRow.combine(leftRow, rightNullRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
                continue;
            }

            // A left row matching k right rows gives k output rows, and each of those right rows
            // has its count raised.
            nonEqualRows.forEach(rightRow -> {
                // 将左右两行数据合并加入输出
                DataRow dataRow = DataRow.combine(leftRow, rightRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
                // 被匹配到的right记录都需要记录，后面输出确认没有被用到的重复key的右表数据
                matchCounts[rightRow.getIndex()]++;
            });
        }

        // Example: right rows R0 and R1; if the only left row L matches R0 alone, output is (L,
        // R0) during the stream and then (null, R1) here, since the counts are 1 and 0.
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
     * Mirrors bigJoinSmall with roles swapped: left rows are buffered and indexed, right rows are
     * streamed, an unmatched right row is padded with the left null row at once, and unmatched
     * left rows follow after the stream.
     */
    protected void smallJoinBig(LocalRunData leftData, LocalRunData rightData) {
        List<DataRow> leftRows = leftData.getReadIterator().readAllRows();
        stats.incInputRowCount(leftRows.size());
        stats.incInputByteCount(DataRow.getByteCount(leftRows));

        DataRow leftNullRow = DataRow.getNullRow(leftData.getMetaData());
        DataRow rightNullRow = DataRow.getNullRow(rightData.getMetaData());
        HashMap<Integer, List<DataRow>> hashTable =
            (equalsLeftCols.isEmpty() || joinItem.hasNonEqualExpr()) ?
                null : buildHashTable(leftRows, equalsLeftCols);

        // Positions are stored on the left rows so each match found below can raise the right
        // matchCounts slot.
        IntStream.range(0, leftRows.size()).forEach(i -> leftRows.get(i).setIndex(i));
        int[] matchCounts = new int[leftRows.size()];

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
            // No bucket for this hash means no left row can match; the right row is emitted with
            // the left null row.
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

            // Each matching left row yields one combined row; a left row matched by several right
            // rows is counted each time, and only a count of zero matters afterwards.
            nonEqualRows.forEach(leftRow -> {
                // 将左右两行数据合并加入输出
                DataRow dataRow = DataRow.combine(leftRow, rightRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
                // 记录被匹配到的left记录
                matchCounts[leftRow.getIndex()]++;
            });
        }

        // Left rows still at zero after the whole right side is read are emitted, padded with the
        // right null row.
        for (int i = 0; i < matchCounts.length; i++) {
            if (matchCounts[i] == 0) {
                DataRow leftRow = leftRows.get(i);
                DataRow dataRow = DataRow.combine(leftRow, rightNullRow, combinedMeta,
                    sharedPartData, sharedAttachments);
                addProcessedData(dataRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(dataRow.getByteCount());
            }
        }
    }

}
