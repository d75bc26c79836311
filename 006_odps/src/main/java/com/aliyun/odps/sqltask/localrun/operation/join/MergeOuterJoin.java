/*
 * Performs a full outer merge join of two row sets in memory by walking both inputs together, one
 * key block at a time. The join override copies the operator's key columns, per-side filters and
 * pairwise conditions into a JoinParameters. It then runs the static merge, forwards each result
 * row and updates the row counters. Within equal-key blocks, every pair of rows that passes the
 * filters and conditions is emitted, and any row that paired with nothing is padded with a null
 * row of the other side's schema.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

public class MergeOuterJoin extends DataMergeJoin{

    public MergeOuterJoin(Map<String, Object> settings) {
        super(settings);
    }

    public MergeOuterJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    @Override
    protected void join(LocalRunData leftData, LocalRunData rightData) {
        // Input bytes are recorded as ten per input row, so 3 left and 4 right rows count as 7
        // rows and 70 bytes.
        stats.incInputRowCount(leftData.getNumRows() + rightData.getNumRows());
        stats.incInputByteCount((leftData.getNumRows() + rightData.getNumRows()) * 10L);

        JoinParameters param = new JoinParameters();
        param.instanceId = instanceId;
        param.leftData = leftData;
        param.rightData = rightData;
        param.equalsLeftCols = equalsLeftCols;
        param.equalsRightCols = equalsRightCols;
        param.leftFilters = leftFilters;
        param.rightFilters = rightFilters;
        param.unEqualProcs = procs;
        // The whole result is built before any row is forwarded, so the output row count below is
        // the size of the finished set.
        LocalRunData output = mergeOuterJoin(param);
        for (DataRow row : output) {
            addProcessedData(row);
        }
        stats.incOutputRowCount(output.getNumRows());
    }

    /**
     * Compares the first row of the current left and right blocks with compareKeys, so it relies
     * on both inputs arriving ordered the way compareKeys compares them. The block with the
     * smaller key has no partner and is emitted with nulls before that side reads its next block.
     */
    public static LocalRunData mergeOuterJoin(JoinParameters params) {
        LocalRunReadIterator leftIter = params.leftData.getReadIterator();
        LocalRunReadIterator rightIter = params.rightData.getReadIterator();

        List<DataRow> leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
        List<DataRow> rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);

        // Each null row is built once from its side's metadata and reused for every padded output
        // row.
        DataRow leftNullRow = DataRow.getNullRow(params.leftData.getMetaData());
        DataRow rightNullRow = DataRow.getNullRow(params.rightData.getMetaData());

        DataSetMeta combinedMeta = DataSetMeta.combineMeta(params.leftData.getMetaData(), params.rightData.getMetaData());
        List<Object> sharedPartData = getSharedPartitionData(params.leftData, params.rightData);
        List<Object> sharedAttachments = getSharedAttachments(params.leftData, params.rightData);
        LocalRunData ret = new LocalRunData(params.instanceId);
        ret.setMetaData(combinedMeta);

        // The loop stops as soon as either side yields an empty block, and the remaining rows are
        // padded after it.
        while (!leftBlock.isEmpty() && !rightBlock.isEmpty()) {
            int result = compareKeys(leftBlock.get(0), rightBlock.get(0), params.equalsLeftCols, params.equalsRightCols);
            if (result < 0) {
                leftBlock.forEach(leftRow1 -> {
                    DataRow dataRow1 = DataRow.combine(leftRow1, rightNullRow, combinedMeta, sharedPartData, sharedAttachments);
                    ret.getWriteIterator().next(dataRow1);
                });
                leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
            } else if (result > 0) {
                rightBlock.forEach(rightRow1 -> {
                    DataRow dataRow1 = DataRow.combine(leftNullRow, rightRow1, combinedMeta, sharedPartData, sharedAttachments);
                    ret.getWriteIterator().next(dataRow1);
                });
                rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);
            } else {
                // leftBlock and rightBlock are reassigned later, so these unchanging copies are
                // what the lambdas below capture.
                List<DataRow> leftBlockLocal = leftBlock;
                List<DataRow> rightBlockLocal = rightBlock;
                // Each row's index is set to its position in its block, which lets the match-count
                // arrays be updated from the row alone; it must be set before the pairing loop
                // reads getIndex.
                IntStream.range(0, leftBlock.size()).forEach(i -> leftBlockLocal.get(i).setIndex(i));
                IntStream.range(0, rightBlock.size()).forEach(i -> rightBlockLocal.get(i).setIndex(i));

                int[] leftMatchCount = new int[leftBlock.size()];
                int[] rightMatchCount = new int[rightBlock.size()];

                for (DataRow leftRow : leftBlock) {
                    // check if leftRow matches left filter
                    boolean leftPassFilter = params.leftFilters.stream().allMatch(leftFlt -> {
                        Boolean boolRet = (Boolean) leftFlt.evaluate(leftRow);
                        return boolRet == null ? false : boolRet;
                    });

                    // A left row that fails its filters pairs with nothing, so its count stays
                    // zero and it is padded with nulls below rather than dropped.
                    if (!leftPassFilter) {
                        continue;
                    }

                    boolean passUnEqual = false;
                    for (DataRow rightRow : rightBlock) {
                        boolean rightPassFilter = params.rightFilters.stream().allMatch(rightFlt -> {
                            Boolean boolRet = (Boolean) rightFlt.evaluate(rightRow);
                            return boolRet == null ? false : boolRet;
                        });

                        // Right filters are evaluated again for every left row; a right row that
                        // fails them is never counted, so it is padded with nulls below.
                        if (!rightPassFilter) {
                            continue;
                        }

                        DataRow leftToEval = leftRow;
                        DataRow rightToEval = rightRow;
                        // A null condition result counts as false, and an empty condition list
                        // lets every filtered pair match. Example: with left rows L0, L1 and right
                        // rows R0, R1, R2 where only L0 with R1 passes, the output is L0+R1, then
                        // L1+null, null+R0, null+R2.
                        passUnEqual = params.unEqualProcs.stream().allMatch(proc -> {
                            Boolean boolRes = (Boolean) proc.evaluate(leftToEval, rightToEval);
                            return boolRes == null ? false : boolRes;
                        });

                        if (passUnEqual) {
                            DataRow dataRow = DataRow.combine(leftRow, rightRow, combinedMeta, sharedPartData, sharedAttachments);
                            ret.getWriteIterator().next(dataRow);
                            leftMatchCount[leftRow.getIndex()]++;
                            rightMatchCount[rightRow.getIndex()]++;
                        }
                    }
                }

                // rows without any match are padded with nulls on the other side
                for (int i = 0; i < leftMatchCount.length; i ++) {
                    if (leftMatchCount[i] == 0) {
                        DataRow dataRow = DataRow.combine(leftBlock.get(i), rightNullRow, combinedMeta, sharedPartData, sharedAttachments);
                        ret.getWriteIterator().next(dataRow);
                    }
                }

                for (int i = 0; i < rightMatchCount.length; i ++) {
                    if (rightMatchCount[i] == 0) {
                        DataRow dataRow = DataRow.combine(leftNullRow, rightBlock.get(i), combinedMeta, sharedPartData, sharedAttachments);
                        ret.getWriteIterator().next(dataRow);
                    }
                }

                // Both sides advance together, since this key has been fully joined.
                leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
                rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);
            }
        }

        // The pending left block and any rows still in its iterator are padded with null right
        // columns; the right side is handled the same way below.
        leftBlock.forEach(leftRow1 -> {
            DataRow dataRow1 = DataRow.combine(leftRow1, rightNullRow, combinedMeta, sharedPartData, sharedAttachments);
            ret.getWriteIterator().next(dataRow1);
        });

        while (leftIter.hasNext()) {
            DataRow leftRow = leftIter.next();
            DataRow dataRow = DataRow.combine(leftRow, rightNullRow, combinedMeta, sharedPartData, sharedAttachments);
            ret.getWriteIterator().next(dataRow);
        }

        rightBlock.forEach(rightRow1 -> {
            DataRow dataRow1 = DataRow.combine(leftNullRow, rightRow1, combinedMeta, sharedPartData, sharedAttachments);
            ret.getWriteIterator().next(dataRow1);
        });

        while (rightIter.hasNext()) {
            DataRow rightRow = rightIter.next();
            DataRow dataRow = DataRow.combine(leftNullRow, rightRow, combinedMeta, sharedPartData, sharedAttachments);
            ret.getWriteIterator().next(dataRow);
        }

        // Flush is called once, after every row has been written and before join iterates the
        // result.
        ret.getWriteIterator().flush();
        return ret;
    }
}
