/*
 * Computes a left semi join or, when the join type is AntiLeftSemiJoin, a left anti join over two
 * local data sets, emitting only left rows. Both strategies buffer one side in memory and stream
 * the other. bigJoinSmall buffers the right rows and decides each streamed left row as soon as it
 * is read. smallJoinBig buffers the left rows and records each one's hits in a match-count array
 * addressed by row index; for the anti case it emits the zero-count rows after the stream. A pair
 * counts as a match only if it passes matches and, when present, the non-equal expression
 * evaluates to true.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.JoinTypeProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class HashLeftSemiJoin extends DataHashJoin {

    /**
     * Fixed at construction from the join type; switches output from left rows with at least one
     * match to left rows with none.
     */
    private boolean antiJoin;

    public HashLeftSemiJoin(Map<String, Object> settings) {
        super(settings);
        antiJoin = joinItem.getJoinType() == JoinTypeProtos.JoinType.AntiLeftSemiJoin;
    }

    public HashLeftSemiJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
        antiJoin = joinItem.getJoinType() == JoinTypeProtos.JoinType.AntiLeftSemiJoin;
    }

    /**
     * Buffers all right rows, then runs each streamed left row through up to three filters: hash
     * bucket, matches, non-equal expression. The first filter that leaves nothing ends the row and
     * emits it only for anti join; a row that survives all three is emitted only for semi join.
     */
    protected void bigJoinSmall(LocalRunData leftData, LocalRunData rightData) {
        List<DataRow> rightRows = rightData.getReadIterator().readAllRows();
        stats.incInputRowCount(rightRows.size());
        stats.incInputByteCount(DataRow.getByteCount(rightRows));

        // Without equality columns, or with a non-equal expression, no table is built and every
        // right row is a candidate, so each left row is checked against all of them.
        HashMap<Integer, List<DataRow>> hashTable =
            (equalsRightCols.isEmpty() || joinItem.hasNonEqualExpr()) ?
                null : buildHashTable(rightRows, equalsRightCols);

        LocalRunReadIterator readIter = leftData.getReadIterator();
        while (readIter.hasNext()) {
            DataRow leftRow = readIter.next();
            stats.incInputRowCount(1);
            stats.incInputByteCount(leftRow.getByteCount());

            // A bucket groups rows by hash code only, so its rows still go through matches below;
            // a hash with no bucket gives null.
            int hashCode = leftRow.hashCode(equalsLeftCols);
            // 等值条件列为空
            List<DataRow> candidates = hashTable == null ? rightRows : hashTable.get(hashCode);
            if (candidates == null || candidates.isEmpty()) {
                // left semi join
                // 等值join为null时，不输出
                if (antiJoin) {
                    // anti join
                    // 等值条件列为空时，也输出
                    addProcessedData(leftRow);
                    stats.incOutputRowCount(1);
                    stats.incOutputByteCount(leftRow.getByteCount());
                }
                continue;
            }

            List<DataRow> equalRows = candidates.stream()
                .filter(rightRow -> matches(leftRow, rightRow))
                .collect(Collectors.toList());
            if (equalRows == null || equalRows.isEmpty()) {
                if (antiJoin) {
                    // anti join
                    // 等值条件列不满足时也输出
                    addProcessedData(leftRow);
                    stats.incOutputRowCount(1);
                    stats.incOutputByteCount(leftRow.getByteCount());
                }
                continue;
            }

            // 过滤非等值条件
            List<DataRow> nonEqualRows = !joinItem.hasNonEqualExpr() ? equalRows :
                equalRows.stream()
                    .filter(rightRow -> {
                        // A null result from the expression counts as no match, the same as false.
                        Boolean nonEqualResult = (Boolean) proc.evaluate(leftRow, rightRow);
                        return nonEqualResult != null && nonEqualResult;
                    })
                    .collect(Collectors.toList());
            if (nonEqualRows == null || nonEqualRows.isEmpty()) {
                if (antiJoin) {
                    // anti join
                    // 非等值条件列不满足时也输出
                    addProcessedData(leftRow);
                    stats.incOutputRowCount(1);
                    stats.incOutputByteCount(leftRow.getByteCount());
                }
                continue;
            }
            // left semi join: the left row once, however many right rows match
            if (!antiJoin) {
                // 输出left数据
                addProcessedData(leftRow);
                stats.incOutputRowCount(1);
                stats.incOutputByteCount(leftRow.getByteCount());
            }
        }
    }

    /**
     * Buffers the left rows and streams the right ones; a left row's fate is known only after the
     * whole right side is read, so per-row match counts carry the state to the final anti pass.
     */
    protected void smallJoinBig(LocalRunData leftData, LocalRunData rightData) {
        List<DataRow> leftRows = leftData.getReadIterator().readAllRows();
        stats.incInputRowCount(leftRows.size());
        stats.incInputByteCount(DataRow.getByteCount(leftRows));

        HashMap<Integer, List<DataRow>> hashTable =
            (equalsLeftCols.isEmpty() || joinItem.hasNonEqualExpr()) ?
                null : buildHashTable(leftRows, equalsLeftCols);

        // Each left row's position is stored on it so a candidate, whether from a bucket or the
        // full list, can be mapped back to its matchCounts slot.
        IntStream.range(0, leftRows.size()).forEach(i -> leftRows.get(i).setIndex(i));
        int[] matchCounts = new int[leftRows.size()];

        LocalRunReadIterator readIter = rightData.getReadIterator();
        while (readIter.hasNext()) {
            DataRow rightRow = readIter.next();
            stats.incInputRowCount(1);
            stats.incInputByteCount(rightRow.getByteCount());

            int hashCode = rightRow.hashCode(equalsRightCols);
            // 等值条件列为空
            List<DataRow> candidates = hashTable == null ? leftRows : hashTable.get(hashCode);
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            List<DataRow> equalRows = candidates.stream()
                .filter(leftRow -> matches(leftRow, rightRow))
                .collect(Collectors.toList());
            if (equalRows == null || equalRows.isEmpty()) {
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
                continue;
            }

            // The match is counted before the semi/anti check, so the anti pass later sees it.
            // Semi output is a left row at its first match.
            nonEqualRows.forEach(leftRow -> {
                // Example: left rows A, B, C at indexes 0, 1, 2; right row r1 matches A and B,
                // giving counts 1, 1, 0 and semi output A, B; r2 then matches A, its count becomes
                // 2 and A is not emitted again.
                if (matchCounts[leftRow.getIndex()]++ == 0 && !antiJoin) {
                    //  left semi join
                    addProcessedData(leftRow);
                    stats.incOutputRowCount(1);
                    stats.incOutputByteCount(leftRow.getByteCount());
                }
            });
        }

        if (antiJoin) {
            // anti join
            // 等值条件列不满足时
            leftRows.forEach(leftRow -> {
                // Continuing the example, only C, still at count 0, is emitted for anti join, here
                // after the whole stream and in buffered order.
                if (matchCounts[leftRow.getIndex()] == 0) {
                    addProcessedData(leftRow);
                    stats.incOutputRowCount(1);
                    stats.incOutputByteCount(leftRow.getByteCount());
                }
            });
        }
    }
}
